/*
 * Holds process-wide static settings: one GarbageCollector and one RealtimeSecurity instance
 * created when the class loads, byte-order constants, and lock limits passed to native methods.
 */
package javax.realtime;

/** 
 *	This class is primarily to provide markers for implemeters to do security and
 *	locking issues
 */


public final class RealtimeSystem {
	
	public static final byte BIG_ENDIAN = 1;
	public static final byte LITTLE_ENDIAN = 0;
	
	// The hardware byte order is assumed to be little endian.
	
	public static final byte BYTE_ORDER = LITTLE_ENDIAN;
		
	private static GarbageCollector gc = new MarkAndSweepCollector();

	private static RealtimeSecurity  rs = new RealtimeSecurity();
	
	private static native void setMaximumConcurrentLocks0(int maxNumOfLocks);
	private static native int getMaximumConcurrentLocks0();
	private static native int getConcurrentLocksUsed0();
	
	public static GarbageCollector  currentGC()
	{
		return gc;
	}
	
	public static int getConcurrentLocksUsed()
	{
		return(getConcurrentLocksUsed0()) ; 
	}
	
	public static int getMaximumConcurrentLocks()
	{
		return (getMaximumConcurrentLocks0());
	}
	
	public static RealtimeSecurity getSecurityManager()
	{
		return rs;
	}
	
	public static void setMaximumConcurrentLocks(int maxNumOfLocks)
	{
		setMaximumConcurrentLocks0(maxNumOfLocks);
	}
	
	public static void setMaximumConcurrentLocks(int maxNumOfLocks, boolean dynamic)
	{
		// Ignores the request unless dynamic is true and the limit is positive, and nothing
		// signals that it was ignored.
		if(dynamic && maxNumOfLocks > 0)
			setMaximumConcurrentLocks0(maxNumOfLocks);
	}
	
	public static void setSecurityManager(RealtimeSecurity secMgr)
	{
		// Replaces the shared instance returned by getSecurityManager, storing the argument as
		// given, including null.
		rs = secMgr;
	}
}
