package javax.realtime;

/**
 *  Clock backed by the system time; its resolution is fixed at one
 *  millisecond.
 */
class RealtimeClock
	extends Clock
{

	private int nanos;
	private long millis = 0;

	public RealtimeClock()
	{
		nanos = 0;
	}
	
	public RelativeTime getResolution()
	{
		return new RelativeTime(1,0);
	}
		
	public void getTime(AbsoluteTime dest)
	{
		if(dest == null) return;
		
		// Get the system time and then break it up in millis and nanos internally
		
		long temp = System.currentTimeMillis() * 1000000;
		
		long ms = temp / 1000000;
		
		dest.set(ms, (int)(temp - (ms * 1000000)));
	}
	
	public void setResolution(RelativeTime interval) {}
}
