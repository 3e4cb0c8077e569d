package javax.realtime;

/**
 * Raised in a thread, asynchronously, while the thread runs logic in this exception's
 * doInterruptible; the logic is abandoned and its interruptAction called.
 */
public class AsynchronouslyInterruptedException extends InterruptedException {
    private static AsynchronouslyInterruptedException generic;

    /**
     * The thread running doInterruptible, null when none is.
     */
    volatile RealtimeThread target = null;
    private volatile boolean enabled = true;

    public AsynchronouslyInterruptedException() {
    }

    /**
     * The one exception that RealtimeThread.interrupt raises.
     */
    public static synchronized AsynchronouslyInterruptedException getGeneric() {
	if (generic == null)
	    generic = new AsynchronouslyInterruptedException();
	return generic;
    }

    /**
     * Runs logic on the calling RealtimeThread. Returns false when a doInterruptible of this
     * exception is already running.
     */
    public boolean doInterruptible(Interruptible logic) {
	synchronized (this) {
	    if (target != null)
		return false;
	    target = RealtimeThread.currentRealtimeThread();
	}
	try {
	    logic.run(this);
	} catch (AsynchronouslyInterruptedException aie) {
	    target = null;
	    Thread.interrupted();
	    logic.interruptAction(this);
	} finally {
	    target = null;
	}
	return true;
    }

    /**
     * Raises this exception in the thread running its doInterruptible.
     */
    public synchronized boolean fire() {
	if (target == null || !enabled)
	    return false;
	target.postAIE(this);
	return true;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public synchronized void disable() {
	enabled = false;
    }

    /**
     * An interrupt that arrived while disabled is delivered now.
     */
    public synchronized void enable() {
	enabled = true;
	if (target != null && target.getPending()) {
	    target.setPendingFalse();
	    fire();
	}
    }

    public boolean isDoInterruptibleInProcess() {
	return target != null;
    }
}
