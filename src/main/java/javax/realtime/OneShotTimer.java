package javax.realtime;

public class OneShotTimer extends Timer {

	public OneShotTimer(HighResolutionTime start, AsyncEventHandler handler) {
		super(start, null, handler);
		// A null start time becomes the current time, so the timer is due at once.
		if (time == null )  {
				time = Clock.getRealtimeClock().getTime();
		}	
	}

	public OneShotTimer(HighResolutionTime start, Clock ck, AsyncEventHandler handler) {
		super(start, ck, handler);	
    
		// The default time comes from the realtime clock, not from ck.
		if ( time == null )  {
				time = Clock.getRealtimeClock().getTime();			
		}

	}

	protected void Init() { 
		HighResolutionTime waitTime = null;
		long millis;
		int nanos;
		AbsoluteTime now = null;


        while (true) {
				at = time.absolute(clock, at);	
				now = clock.getTime();	
				waitTime = at.subtract(now);
				millis = waitTime.getMilliseconds();
				nanos = waitTime.getNanoseconds();			
				// The timer is due when the remaining time is zero or negative.
				if ( ((millis < 0) || (nanos < 0) || ((millis == 0) && (nanos == 0))) && isEnabled == true) {
					break;
				}
				if (isEnabled == true) {

					try {
						waitLock.wait(millis, nanos);
						// A reschedule during the wait restarts the loop and recomputes the wait.
						// Otherwise the timer fires once, if it is still enabled, and returns.
						if ( rescheduled == true) {
							rescheduled = false;
							continue;
						}
				     }catch(Exception e) {e.printStackTrace();}				
			    	if (isEnabled)
			    		fire(); 
			    	return;
			   	}
  
			}
			// fire.
			fire(); 
		} // Init function
}
