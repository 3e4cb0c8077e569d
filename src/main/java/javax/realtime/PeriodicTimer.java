package javax.realtime;

public class PeriodicTimer extends Timer
{
    private RelativeTime interval;
    private long inter_milli;
    private int inter_nano;

    public PeriodicTimer(
                HighResolutionTime start, 
                RelativeTime interval, 
                AsyncEventHandler handler){
	super(start, null, handler);
	if (start == null) {
	    // With no start given, the first firing is at the clock's current time.
	    this.time = this.clock.getTime();
	}
	this.interval = interval;
	
	// Milliseconds and nanoseconds are cached so fire() can pass them straight to wait.
	RelativeTime temp_time = interval.getInterarrivalTime(null);
	inter_milli = temp_time.getMilliseconds();
	inter_nano = temp_time.getNanoseconds();

    }

    public PeriodicTimer(
                HighResolutionTime start, 
                RelativeTime interval, 
                Clock clock, 
                AsyncEventHandler handler){
	super(start, clock, handler);
	if (start == null) {
	    this.time = clock.getTime();
	}
	this.interval = interval;

	RelativeTime temp_time = interval.getInterarrivalTime(null);
	inter_milli = temp_time.getMilliseconds();
	inter_nano = temp_time.getNanoseconds();

    }

    public ReleaseParameters createReleaseParameters(){	
	// Zero cost, with the interval used as both period and deadline.
	return (new PeriodicParameters(time, interval, new RelativeTime(0,0), interval, null, null));

    }

    public void fire(){
	
	// Returns only once the timer has ended. Each pass fires if enabled, then waits one interval;
	// disabling only skips the firing.
	while (!ended()) {

	    if (isEnabled)
		super.fire();

	    try{
		waitLock.wait(inter_milli, inter_nano);
		    
	     }
		catch (Exception e) {
		    e.printStackTrace();
		};

	}

    }

    /**
     * A periodic timer never ends by itself.
     */
    boolean ended() {
	return false;
    }

    public AbsoluteTime getFireTime() {
	return time.absolute(clock, null).add(interval.getInterarrivalTime(null));
    }
    
    public RelativeTime getInterval() {
	return interval;
    }
  
    public void setInterval(RelativeTime interval){
	// Holds the previous interval's monitor while the cached parts are recomputed.
	synchronized(this.interval){
	    this.interval = interval;
	
	    RelativeTime temp_time = interval.getInterarrivalTime(null);
	    this.inter_milli = temp_time.getMilliseconds();
	    this.inter_nano = temp_time.getNanoseconds();
	}
    }

    /**
     * Waits until the start time, restarting when rescheduled is set, then enters fire(), which
     * returns only once the timer has ended.
     */
    protected void Init() {
	while (true) {
	    at = time.absolute(clock, at);
	    AbsoluteTime now = clock.getTime();

	    RelativeTime temp_time = at.subtract(now);

	    long tmp_milli = temp_time.getMilliseconds();
	    int tmp_nano = temp_time.getNanoseconds();

	    // start time already reached: fire right away
	    if (((tmp_milli<0) || (tmp_nano <0) || ((tmp_milli == 0) && (tmp_nano == 0))) && isEnabled)
		break;

	    if (isEnabled) {
		try {     
		    waitLock.wait(tmp_milli, tmp_nano);
		    if (rescheduled == true) {
			rescheduled = false;
			continue;
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}

		this.fire();
		return;
	    }
	}
	// Reached only through the break, when the start time has already passed while enabled.
	this.fire();

    }


}
