package javax.realtime;

/**
 * Base class for timers. A daemon realtime thread calls Init() when
 * the timer is first started and again on every later start().
 *
 * @see javax.realtime.OneShotTimer
 * @see javax.realtime.PeriodicTimer
 */

public abstract class Timer extends AsyncEvent {
    protected Clock clock;
    protected HighResolutionTime time;
    
    protected boolean isEnabled=true;
    protected RealtimeThread timerThread; 
    Object objlock = new Object();
    Object restartLock = new Object();
    protected Object waitLock = new Object();
    boolean isRunning = false;
    /**
     * This timer itself; the timer thread notifies on it once it has started.
     */
    Timer selfReference;

    protected boolean started = false;
    boolean rescheduled = false;
    AbsoluteTime at = new AbsoluteTime();


    /**
     * A null clock falls back to the realtime clock.
     */
    protected Timer(HighResolutionTime time, Clock clock, AsyncEventHandler handler) {
	this.clock = clock;
	if (this.clock == null) {
	    this.clock = Clock.getRealtimeClock();
	}


	this.time = time;
        addHandler(handler);
	selfReference = this;


	// The timer thread is a daemon, so it never keeps the VM from exiting.
	timerThread = new Timer$1(this, new PriorityParameters(PriorityScheduler.MAX_PRIORITY));
	timerThread.setDaemon(true);

    }

    /**
     * @see      AsyncEvent#createReleaseParameters()
     */
    public ReleaseParameters createReleaseParameters() {
	return new AperiodicParameters(null, null, null, null);
    }
    
    public void disable() {
	synchronized(objlock) {
	    isEnabled = false;
	}	
    }

    public void enable() {
	synchronized(objlock) { 
	    isEnabled = true;
	}	
    }

    /**
     * Releases the associated resources.
     *
     * This implementation does nothing.
     */
    public void destroy() 
    {
    }

    /**
     * Get the clock instance associated with this timer.
     *
     * @return The clock associated with this timer.
     */
    public Clock getClock() {
	return clock;
    }

    /**
     * Get the time when the timer fires.
     *
     * @return The time at which this timer fires.
     */
    public AbsoluteTime getFireTime() {
	// Converts the stored time to an absolute time on this timer's clock.
	return time.absolute(clock,null);
    }

    /**
     * Reschedule the timer. Stores the new time and, if the timer is
     * currently running, marks it as rescheduled and wakes it up.
     * A null time is ignored.
     *
     * @param time The time when the timer has to be executed.
     */      
    public void reschedule(HighResolutionTime time) {
	if (time==null)
	    return;

	// The timer thread holds waitLock while Init() runs, so the new time and the rescheduled flag
	// are seen together, and notifyAll wakes any thread waiting on waitLock.
	synchronized(waitLock) {
	    this.time = time;
	    if (isRunning) {
		rescheduled = true;
		waitLock.notifyAll();
	    }
	}
    }

    /**
     *  Start the timer thread on the first call; later calls wake it up again.
     */
    public void start() {
	// The first call launches the thread; a later one wakes it when it waits on restartLock. A
	// later call before the thread runs leaves it to its first Init().
	if (timerThread.getState() == Thread.State.NEW) {
	    timerThread.start();
	} else {
            synchronized(restartLock) {
		restartLock.notifyAll();
	    }
	}
    }

    /**
     * Called by the timer thread with restartLock and waitLock held and isRunning true.
     */
    protected abstract void Init();
}
