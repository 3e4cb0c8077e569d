/*
 * Represents an interval split into a number of occurrences: the interval lives in the inherited
 * milliseconds and nanoseconds fields, and freq holds the occurrence count. The interarrival
 * methods divide the interval by freq to get the spacing between occurrences. absolute adds the
 * whole interval to a clock's current time, and relative is built on absolute. The constructors
 * and setters keep both the interval and freq strictly positive.
 */
package javax.realtime;

public
class RationalTime extends RelativeTime {
			
	int freq;

 	public RationalTime(int frequency)
 	{
	
		// Uses a default interval of 1000 ms, so frequency counts occurrences per second.
		this(frequency, 1000, 0);		
	}
	
 	public RationalTime(int frequency, long interval, int nanosecondInterval)
	throws IllegalArgumentException
 	{
	
		super(interval, nanosecondInterval);
		
		// Zero is rejected as well as negatives, since a zero interval in both parts would be
		// empty.
		if(frequency <= 0 || interval < 0 || nanosecondInterval < 0 || (interval == 0L && nanosecondInterval == 0))
			throw new IllegalArgumentException("Frequency or Interval is not positive");	
			
		freq = frequency;		
	}
	
	public RationalTime(int frequency, RelativeTime interval)
	throws IllegalArgumentException
 	{
		super(interval);
		
		if(frequency <= 0)
			throw new IllegalArgumentException("Frequency is not positive");
			
		freq = frequency;		
	}
	
	/**
	 * Adds the whole interval, not the per-occurrence spacing, to the clock's time; a null clock
	 * falls back to the realtime clock, and a non-null dest is overwritten and returned instead of
	 * allocating.
	 */
	public AbsoluteTime absolute(Clock clock, AbsoluteTime dest)
	{	
		if(clock == null)
			clock = Clock.getRealtimeClock();
		
		HighResolutionTime absTime = clock.getTime();

		if(dest != null)
		{
			dest.set(milliseconds + absTime.getMilliseconds(), nanoseconds + absTime.getNanoseconds());
			return dest;
		}
		else
		{
			return new AbsoluteTime(milliseconds + absTime.getMilliseconds(), nanoseconds + absTime.getNanoseconds());
		}
	}
	
	public AbsoluteTime absolute(Clock clock)
	{	
		return absolute(clock, null);
	}
	
	public void addInterarrivalTo(AbsoluteTime time)
	{
		// Converts to total nanoseconds, divides by freq with truncation, then splits back: 1000
		// ms at freq 3 gives 333333333 ns, so 333 ms and 333333 ns are added; a null time is
		// skipped.
		long totalnanos = ((milliseconds * 1000000) + nanoseconds) / freq;
		long millis = totalnanos / 1000000;
		int nanos = (int)(totalnanos - millis * 1000000);
		if(time != null)
			time.add(millis, nanos);
	}
	
	public int getFrequency()
	{
		return freq;
	}
	
	public RelativeTime getInterarrivalTime(RelativeTime dest)
	{
		long totalnanos = ((milliseconds * 1000000) + nanoseconds) / freq;
		long millis = totalnanos / 1000000;
		int nanos = (int)(totalnanos - millis * 1000000);
		
		// Uses the same split as addInterarrivalTo; dest is reused when given, otherwise a new
		// object is returned.
		if(dest != null)
		{
			dest.set(millis, nanos);
			return dest;
		}
		else 
		{
			return new RelativeTime(millis, nanos);
		}
	}
	
	public RelativeTime getInterarrivalTime()
	{
		long totalnanos = ((milliseconds * 1000000) + nanoseconds) / freq;
		long millis = totalnanos / 1000000;
		int nanos = (int)(totalnanos - millis * 1000000);		
		
		return new RelativeTime(millis, nanos);
	}
	
	public void set(long milliseconds, int nanoseconds)
	throws IllegalArgumentException
	{
		// Overrides the inherited setter so the interval stays strictly positive, matching the
		// constructor's check.
		if(milliseconds < 0 || nanoseconds < 0 || (milliseconds == 0L && nanoseconds == 0L))
			throw new IllegalArgumentException("Interval is less than zero");
		
		this.milliseconds = milliseconds;
		this.nanoseconds = nanoseconds;
	}
	
	public void setFrequency(int frequency)
	throws ArithmeticException
	{
		// freq must stay positive because every interarrival computation divides by it.
		if(frequency <= 0) 
			throw new ArithmeticException("Frequency is not positive");
			
		freq = frequency;
	}
		
	public RelativeTime relative(Clock clock)
	{
		if(clock == null)
			clock = Clock.getRealtimeClock();
			
		// The result comes from the clock's time plus the full interval via absolute().
		return absolute(clock, null).relative(clock);	
	}
	public RelativeTime relative(Clock clock, RelativeTime dest)
	{
		if(clock == null)
			clock = Clock.getRealtimeClock();
		
		// Computes into a new object first and copies it into dest only when one is given.
		RelativeTime ret = relative(clock);
		
		if(dest != null) {
			dest.set(ret);
			return dest;
		} else {
			return ret;
		}
	}
}
