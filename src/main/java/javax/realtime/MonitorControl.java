/*
 * Selects how locks avoid priority inversion. A PriorityCeilingEmulation policy maps to mode PCP
 * with its default ceiling, and any other policy maps to PI with ceiling 0. The choice goes to
 * native code, either for a single lock object or as the system default. Looking up an object
 * falls back to the default policy when native code reports none for it.
 */
package javax.realtime;

public abstract class MonitorControl {
	final static int PI = 1;
	final static int PCP = 2;
	static MonitorControl defaultMonitorControl = null;

	static native int setMonitorControl0(Object lockObj, int mode, int ceiling);
	static native void setMonitorControl1(int mode, int ceiling);
	static native Object getMonitorControl0(Object lockObj);
	static native Object getMonitorControl1();

	public static MonitorControl getMonitorControl(Object lockObj) {
		MonitorControl m1 = (MonitorControl) getMonitorControl0(lockObj);
		if (m1 == null)
			return getMonitorControl();
		else
			return m1;
	}

	public static MonitorControl getMonitorControl() {
		return (MonitorControl) getMonitorControl1();
	}

	/**
	 * A null policy is ignored, leaving the current default in place.
	 */
	public static void setMonitorControl(MonitorControl policy) {
		if (policy == null)
			return;
		defaultMonitorControl = policy;
		if (policy instanceof PriorityCeilingEmulation)
			setMonitorControl1(PCP, ((PriorityCeilingEmulation) policy).getDefaultCeiling());
		else
			setMonitorControl1(PI, 0);
	}

	public static void setMonitorControl(Object lockObj, MonitorControl policy) {
		// If the locking mode is PCP, then set the default priority ceiling.
		// If the policy is PI, ceiling is reinitialized to 0.
		if ((lockObj == null) || (policy == null))
			return;
		if (policy instanceof PriorityCeilingEmulation)
			setMonitorControl0(lockObj, PCP, ((PriorityCeilingEmulation) policy).getDefaultCeiling());
		else
			setMonitorControl0(lockObj, PI, 0);
	}
}
