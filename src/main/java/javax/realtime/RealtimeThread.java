/*
 * Gives a thread real-time scheduling, release, memory and processing-group parameters. It binds
 * itself to each parameter object and passes its priority and deadline to native code. Periodic
 * release is tracked in wall-clock microseconds in startOfPeriodMicros: the constructors and
 * setReleaseParameters set it, and waitForNextPeriod counts deadline misses against it, moves it
 * forward by whole periods and sleeps natively until it. A DeadlineMissPeriodicTimer, created in
 * start or when periodic release parameters change, runs the miss handler at each deadline.
 * Sporadic release pairs notifyArrival with waitForArrival on one monitor. Memory-area entry, exit
 * and allocation limits work on a native per-thread stack of areas.
 */
package javax.realtime;

import java.util.Date;


public class RealtimeThread extends Thread implements Schedulable {
    private static int getIntScheduler() {
	return Scheduler.getScheduler();
    }

    /**
     * Set true by deschedulePeriodic and false by schedulePeriodic; waitForNextPeriod blocks on
     * descheduleBlockings.
     */
    private boolean blockOnWaitForNextPeriod = false;
    /**
     * Priority shifted so that the scheduler's minimum priority maps to 1; setSchedulingParameters
     * keeps the old value when the shifted result is negative.
     */
    int RTPriority = 0;
    Scheduler scheduler;
    SchedulingParameters scheduling = null;
    ReleaseParameters releaseParameters = null;
    MemoryParameters memoryParameters = null;
    /**
     * Defaults to the area that is current for the constructing thread; the full constructor
     * replaces it with its area argument, which may be null.
     */
    MemoryArea memoryArea = getCurrentMemoryArea();
    ProcessingGroupParameters groupParameters = null;
    Runnable logic = null;
    /**
     * Set by interrupt when a doInterruptible is running with the generic interrupt disabled; in
     * that case the thread itself is not interrupted.
     */
    private boolean pending = false;

    // microseconds
    private long startOfPeriodMicros = 0;
    /**
     * While true, every waitForNextPeriod call prints a line to standard output.
     */
    private boolean debug = true;
    /**
     * Set by start to the creator's memory-area stack index that this thread begins at.
     */
    private int initialMemoryAreaIndex = 0;
    /**
     * These counters are added to by allowAllocation only while memoryParameters is non-null.
     */
    int immortalAllocated = 0; // total CO allocated in Immortal Memory
    int memAreaAllocated = 0; // total CO allocated in memArea
    int heapAllocated = 0; // total CO allocated in heap
    /**
     * Base time for the allocation rate in allowAllocation; each constructor sets it as its last
     * step.
     */
    long startTime = 0; // time of construction
    /**
     * Cached absolute start. A relative start is resolved once against the wall clock, so later
     * start lookups return the same instant.
     */
    private AbsoluteTime absoluteStart = null;

    /**
     * waitForNextPeriod waits while this is positive. Each deschedulePeriodic call adds one, each
     * schedulePeriodic call subtracts one, and each missed deadline seen with a handler adds one.
     */
    private int descheduleBlockings = 0;

    /**
     * Period source in priority order: periodic release, then group period, then sporadic minimum
     * interarrival. Gives 0 for any other case or on any exception, such as a null period. Callers
     * combine it with getPeriodNanos.
     */
    private long getPeriodMillis() {
	try {
		if (releaseParameters instanceof PeriodicParameters)
			return ((PeriodicParameters)releaseParameters).period.getMilliseconds();
		else if (groupParameters != null)
			return groupParameters.getPeriod().getMilliseconds();
		else if (releaseParameters instanceof SporadicParameters)
			return ((SporadicParameters)releaseParameters).getMinimumInterarrival().getMilliseconds();
		else
			return 0;
	}
	catch(Exception ex) {
		return 0;
	}
    }

    /**
     * Nanosecond part of the same period that getPeriodMillis picks, chosen in the same order.
     */
    private long getPeriodNanos() {
	try {
		if (releaseParameters instanceof PeriodicParameters)
			return ((PeriodicParameters)releaseParameters).period.getNanoseconds();
		else if (groupParameters != null)
			return groupParameters.getPeriod().getNanoseconds();
		else if (releaseParameters instanceof SporadicParameters)
			return ((SporadicParameters)releaseParameters).getMinimumInterarrival().getNanoseconds();
		else
			return 0;
	}
	catch(Exception ex) {
		return 0;
	}
    }

    /**
     * Resolves the start of a periodic release, or else of the group, to an absolute time and
     * returns its millisecond part. An absolute start overwrites the cache on each call. A
     * relative start is added to the current time only on the first call. Returns 0 for other
     * release kinds, or after printing the stack trace of an exception.
     */
    private long getStartMillis() {
	try {
		if (releaseParameters instanceof PeriodicParameters) {
			PeriodicParameters periodicParameters = (PeriodicParameters)releaseParameters;
			if (periodicParameters.start instanceof RelativeTime) {
			    if (absoluteStart == null) {
						absoluteStart = new AbsoluteTime(new Date(System.currentTimeMillis()));
						absoluteStart = periodicParameters.start.absolute(null, absoluteStart);
			    }
			}
			else
					absoluteStart = (AbsoluteTime) periodicParameters.start;

			return absoluteStart.getMilliseconds();
		}
		else if (groupParameters != null) {
			HighResolutionTime startTime = groupParameters.getStart();
			if (startTime instanceof RelativeTime) {
			    if (absoluteStart == null) {
						absoluteStart = new AbsoluteTime(new Date(System.currentTimeMillis()));
						absoluteStart = startTime.absolute(null, absoluteStart);
			    }
			}
			else
					absoluteStart = (AbsoluteTime) startTime;

			return absoluteStart.getMilliseconds();
		}
		else
			return 0;
	}
	catch(Exception ex) {
		ex.printStackTrace();
		return 0;
	}
    }

    /**
     * Nanosecond counterpart of getStartMillis. It shares the absoluteStart cache, so whichever of
     * the two runs first fixes the instant for a relative start.
     */
    private int getStartNanos() {
	try {
		if (releaseParameters instanceof PeriodicParameters) {
			PeriodicParameters periodicParameters = (PeriodicParameters)releaseParameters;
			if (periodicParameters.start instanceof RelativeTime) {
			    if (absoluteStart == null) {
						absoluteStart = new AbsoluteTime(new Date(System.currentTimeMillis()));
						absoluteStart = periodicParameters.start.absolute(null, absoluteStart);
			    }
			}
			else
					absoluteStart = (AbsoluteTime) periodicParameters.start;

			return absoluteStart.getNanoseconds();
		}
		else if (groupParameters != null) {
			HighResolutionTime startTime = groupParameters.getStart();
			if (startTime instanceof RelativeTime) {
			    if (absoluteStart == null) {
						absoluteStart = new AbsoluteTime(new Date(System.currentTimeMillis()));
						absoluteStart = startTime.absolute(null, absoluteStart);
			    }
			}
			else
					absoluteStart = (AbsoluteTime) startTime;

			return absoluteStart.getNanoseconds();
		}
		else
			return 0;
	}
	catch(Exception ex) {
		ex.printStackTrace();
		return 0;
	}
    }

    private void setRTPriority(int p) {
	RTPriority = p;
    }

    private int getRTPriority() {
	return RTPriority;
    }

    /**
     * Receives the deadline as milliseconds plus nanoseconds, from setReleaseParameters.
     */
    private native void setDeadline(long dms, long dns);

    /**
     * Returns 0 when there are no release parameters or no deadline, because the exception is
     * caught.
     */
    private long getDeadlineMillis() {
	try {
		return releaseParameters.deadline.getMilliseconds();
	}
	catch(Exception ex) {
		return 0;
	}
    }

    private long getDeadlineNanos() {
	try {
		return releaseParameters.deadline.getNanoseconds();
	}
	catch(Exception ex) {
		return 0;
	}
    }

    /**
     * Per-thread scratch objects that sleep reuses for the clock reading and the remaining time.
     */
    private AbsoluteTime at = new AbsoluteTime();
    private RelativeTime rt = new RelativeTime();

    private static native void yield0();

    /**
     * Copies the caller's priority, and its importance when present, into a new object, so the two
     * threads do not share one parameter object. A plain Thread caller makes currentRealtimeThread
     * throw, and the normal priority is used instead. This constructor sets no release, memory or
     * group parameters.
     */
    public RealtimeThread()
    {
	PriorityParameters ps;

	try {
	    SchedulingParameters sp = RealtimeThread.currentRealtimeThread().getSchedulingParameters();
	    if (sp instanceof ImportanceParameters)
		ps = new ImportanceParameters(((ImportanceParameters)sp).getPriority(),
					      ((ImportanceParameters)sp).getImportance());
	    else ps = new PriorityParameters(((PriorityParameters)sp).getPriority());
	} catch (Exception ex) {
	    // fall back to the normal priority
		ps = new PriorityParameters(PriorityScheduler.instance().getNormPriority());
	}

	// Left null so that setSchedulingParameters has nothing to unbind.
	scheduling = null;
	setSchedulingParameters(ps);
	scheduler = Scheduler.getDefaultScheduler();
	startTime = System.currentTimeMillis();
	// Monitor for notifyArrival and waitForArrival, given a priority-inheritance policy.
	arrival = new Object();
	MonitorControl.setMonitorControl(arrival, new PriorityInheritance());
    }
	
    /**
     * The scheduler is assigned first, so the setters below check feasibility against it. A null
     * scheduling argument falls back to a copy of the caller's priority. The area and group are
     * assigned directly at the end, after the start of the period has been chosen.
     */
    public RealtimeThread(SchedulingParameters scheduling, 	ReleaseParameters release, MemoryParameters memory,
			  MemoryArea area, ProcessingGroupParameters group,  Runnable logic) {
	super(logic);

	PriorityParameters ps;
	scheduler = Scheduler.getDefaultScheduler();
	// A null argument returns early inside the setter, and the block below then provides the
	// fallback.
	setSchedulingParameters(scheduling);
    if (scheduling == null) {
	try {
	    SchedulingParameters sp = RealtimeThread.currentRealtimeThread().getSchedulingParameters();
	    if (sp instanceof ImportanceParameters)
		ps = new ImportanceParameters(((ImportanceParameters)sp).getPriority(),
					      ((ImportanceParameters)sp).getImportance());
	    else ps = new PriorityParameters(((PriorityParameters)sp).getPriority());
	} catch (Exception ex) {
	    // fall back to the normal priority
		ps = new PriorityParameters(PriorityScheduler.instance().getNormPriority());
	}
		setSchedulingParameters(ps);
	}
	// groupParameters is still null here, so the period used by resetStartOfPeriod comes only from
	// a periodic release.
	setReleaseParameters(release);
	setMemoryParameters(memory);

	arrival = new Object();
	MonitorControl.setMonitorControl(arrival, new PriorityInheritance());

	// Runs after setReleaseParameters, so this start overrides the one resetStartOfPeriod chose
	// there; a relative start counts from now, and a start already past counts as now. Example:
	// 1500 ms and 250000 ns become 1500250 µs.
	if (release != null && release instanceof PeriodicParameters
	    && ((PeriodicParameters)release).getStart() != null) {
            startOfPeriodMicros = 1000 * getStartMillis();
            startOfPeriodMicros += (getStartNanos()/1000);
	}
	else if (group != null && group.getStart() != null) {
            // Made absolute here directly rather than through getStartMillis, so this branch does
            // not fill the absoluteStart cache.
            AbsoluteTime groupStart = group.getStart().absolute(null, null);
            startOfPeriodMicros = 1000 * groupStart.getMilliseconds();
            startOfPeriodMicros += (groupStart.getNanoseconds()/1000);
	}
	else
            startOfPeriodMicros = System.currentTimeMillis() * 1000;
	startOfPeriodMicros = Math.max(startOfPeriodMicros, System.currentTimeMillis() * 1000);

	if (memoryParameters != null)
	    memoryParameters.associateThread(this);

	// With a null area, enterMemoryArea pushes nothing.
	this.memoryArea = area;
	this.groupParameters = group;
	this.logic = logic;
	startTime = System.currentTimeMillis();
    }

    /**
     * Release parameters are assigned directly, not through setReleaseParameters, so there is no
     * bind, no native deadline and no timer reset. The start of the period is computed below
     * instead.
     */
    public RealtimeThread(SchedulingParameters scheduling, ReleaseParameters release) {
	PriorityParameters ps;
	scheduler = Scheduler.getDefaultScheduler();
	setSchedulingParameters(scheduling);
	if (scheduling == null) {
            try {
                SchedulingParameters sp = RealtimeThread.currentRealtimeThread().getSchedulingParameters();
                if (sp instanceof ImportanceParameters)
                    ps = new ImportanceParameters(((ImportanceParameters)sp).getPriority(),
                                                  ((ImportanceParameters)sp).getImportance());
                else ps = new PriorityParameters(((PriorityParameters)sp).getPriority());
            } catch (Exception ex) {
                // fall back to the normal priority
                ps = new PriorityParameters(PriorityScheduler.instance().getNormPriority());
            }
			setSchedulingParameters(ps);
	}
	releaseParameters = release;
	arrival = new Object();
	MonitorControl.setMonitorControl(arrival, new PriorityInheritance());

	// Example: an absolute start of 2000 ms and 500000 ns gives 2000500 µs, which is then raised
	// to now if it is earlier.
	if (release != null && release instanceof PeriodicParameters
	    && ((PeriodicParameters)release).getStart() != null) {
            startOfPeriodMicros = 1000 * getStartMillis();
            startOfPeriodMicros += (getStartNanos()/1000);
	}
	else
            startOfPeriodMicros = System.currentTimeMillis() * 1000;
	startOfPeriodMicros = Math.max(startOfPeriodMicros, System.currentTimeMillis() * 1000);

	startTime = System.currentTimeMillis();
    }

    /**
     * Sets no release parameters, so waitForNextPeriod throws IllegalThreadStateException until
     * periodic ones are set.
     */
    public RealtimeThread(SchedulingParameters scheduling) {
	PriorityParameters ps;
	scheduler = Scheduler.getDefaultScheduler();
	setSchedulingParameters(scheduling);
	if (scheduling == null) {
	try {
	    SchedulingParameters sp = RealtimeThread.currentRealtimeThread().getSchedulingParameters();
	    if (sp instanceof ImportanceParameters)
		ps = new ImportanceParameters(((ImportanceParameters)sp).getPriority(),
					      ((ImportanceParameters)sp).getImportance());
	    else ps = new PriorityParameters(((PriorityParameters)sp).getPriority());
	} catch (Exception ex) {
	    // fall back to the normal priority
		ps = new PriorityParameters(PriorityScheduler.instance().getNormPriority());
	}
		setSchedulingParameters(ps);
	}
	arrival = new Object();
	MonitorControl.setMonitorControl(arrival, new PriorityInheritance());
	startTime = System.currentTimeMillis();
    }

    public boolean addToFeasibility() {
        return scheduler.addToFeasibility(this);
    }

    /**
     * Throws for a plain Thread. Several callers catch this to fall back or to return null or -1.
     */
    public static RealtimeThread currentRealtimeThread()
	throws ClassCastException {

	if (Thread.currentThread() instanceof RealtimeThread)
	    return (RealtimeThread)Thread.currentThread();
	throw new ClassCastException();
    }

    /**
     * Does nothing for non-periodic release. Each call adds one block, so n calls need n
     * schedulePeriodic calls before waitForNextPeriod goes on.
     */
    public synchronized void deschedulePeriodic() {
	if (getReleaseParameters() == null ||
	    !(getReleaseParameters() instanceof PeriodicParameters))
		return;
        blockOnWaitForNextPeriod = true;
        descheduleBlockings++;
    }

    public MemoryArea getMemoryArea() {
	return memoryArea;
    }

    public MemoryParameters getMemoryParameters() {
	return memoryParameters;
    }

    public ProcessingGroupParameters getProcessingGroupParameters() {
	return groupParameters;
    }

    public ReleaseParameters getReleaseParameters() {
		return releaseParameters;
    }

    public Scheduler getScheduler() {
	return scheduler;
    }

    public SchedulingParameters getSchedulingParameters() {
	return scheduling;
    }

    /**
     * Uses the generic interrupt object. Inside an enabled doInterruptible, and outside any
     * doInterruptible, it posts the interrupt and interrupts the thread. Inside a disabled one, it
     * only marks it pending.
     */
    public synchronized void interrupt() {
    	AsynchronouslyInterruptedException aie = AsynchronouslyInterruptedException.getGeneric();
    	
        if (aie.isDoInterruptibleInProcess()) {
            if (aie.isEnabled()) {
				postAIE(aie);
				// interrupt the thread
				super.interrupt();
            }
            else {
		// set the pending flag
				pending = true;
            }
        }
		else {
			postAIE(aie);
			super.interrupt();
		}
    }

    /**
     * Reports true when there is no scheduler.
     */
    public boolean removeFromFeasibility() {
		if (scheduler != null)
		    return scheduler.removeFromFeasibility(this);
		else
			return true;
    }

    public synchronized void schedulePeriodic() {
	if (getReleaseParameters() == null ||
	    !(getReleaseParameters() instanceof PeriodicParameters))
	    return;

        blockOnWaitForNextPeriod = false;
        descheduleBlockings--;
        // Wakes waitForNextPeriod, which waits on this object's monitor and checks the counter
        // again.
        notifyAll();
    }

    /**
     * Refused while the thread is in the scheduler's feasibility set. The old parameters are
     * deassociated before the new ones are associated, and passing the same object again
     * deassociates it and then associates it.
     */
    public void setMemoryParameters(MemoryParameters memory)
	throws IllegalThreadStateException {
	if (scheduler != null)
	    if (scheduler.inFeasibility(this)) // the test should be false
		throw new IllegalThreadStateException();

	if (memoryParameters != null)
        memoryParameters.deassociateThread(this);
	memoryParameters = memory;
	if (memoryParameters != null)
        memoryParameters.associateThread(this);
    }

    /**
     * Same check and order as setMemoryParameters, using unbind and bind.
     */
    public void setProcessingGroupParameters(ProcessingGroupParameters parameters) {
	if (scheduler != null)
	    if (scheduler.inFeasibility(this)) // the test should be false
		throw new IllegalThreadStateException();

	if (groupParameters != null)
	    groupParameters.unbind(this);
	groupParameters = parameters;
	if (groupParameters != null)
	    groupParameters.bind(this);
    }

    /**
     * Whole periods since startOfPeriodMicros, rounded down, so the result is negative while the
     * start is still ahead. Example: start 0, period 10000 µs, now 25000 µs gives 2; now 3000 µs
     * before the start gives -1.
     */
    private long getSkippedPeriods() {
		long periodMicros = 1000 * getPeriodMillis() + (getPeriodNanos() / 1000);
		return (long) Math.floor(((double)(System.currentTimeMillis() * 1000 - startOfPeriodMicros)) / (double)periodMicros);
    }

    private void resetStartOfPeriod() {
		// Now is read with millisecond resolution, so period boundaries are placed relative to
		// whole milliseconds.
		long periodMicros = 1000 * getPeriodMillis() + (getPeriodNanos() / 1000);
		// Moves the start to the first boundary strictly after now, and leaves a start still ahead
		// of now. Example: start 0, period 10500 µs, now 31500 µs gives 3 + 1 periods, so the new
		// start is 42000 µs.
		long numberOfPeriodsToAdd = Math.max(getSkippedPeriods() + 1, 0);
		startOfPeriodMicros += numberOfPeriodsToAdd * periodMicros;
    }

    public void setReleaseParameters(ReleaseParameters release)
	throws IllegalThreadStateException {

	if (scheduler != null)
	    if (scheduler.inFeasibility(this)) // the test should be false
		throw new IllegalThreadStateException();

	// Unbinds only when the object changes, so setting the same parameters again keeps the
	// binding.
	if (releaseParameters != null && releaseParameters != release)
	    releaseParameters.unbind(this);

	releaseParameters = release;

	if (releaseParameters != null) {
	    releaseParameters.bind(this);
	    // The deadline must be non-null here, since both of its parts are read without a check.
	    setDeadline(release.deadline.getMilliseconds(), release.deadline.getNanoseconds());
	}

	// Only periodic release zeroes the miss counter, realigns the period start and restarts the
	// deadline timer. The timer is only restarted if the thread is alive.
	if (release instanceof PeriodicParameters) {
		missedDeadlineCounter = 0;
	    resetStartOfPeriod();
	    resetDeadlineTimer();
	}
    }

    /**
     * Leaves the old scheduler's feasibility set under that scheduler's lock. The setters then run
     * while this.scheduler is still the old one, so their feasibility checks use it. Only after
     * that is the thread added to the new scheduler. A null scheduling argument keeps the current
     * scheduling parameters.
     */
    public void setScheduler(Scheduler scheduler, SchedulingParameters scheduling,
			     ReleaseParameters release, MemoryParameters memory,
			     ProcessingGroupParameters group)
	throws IllegalThreadStateException {

	if (this.scheduler != null)
	    synchronized (this.scheduler) {
		this.scheduler.removeFromFeasibility(this);
	    }

	setSchedulingParameters(scheduling);
	setReleaseParameters(release);
	setMemoryParameters(memory);
	setProcessingGroupParameters(group);

	this.scheduler = scheduler;

	addToFeasibility();
    }

    /**
     * Checks only the native permission for a live thread and does not change feasibility sets.
     */
    public void setScheduler(Scheduler scheduler) throws IllegalThreadStateException {
	if (isAlive())
	    if (!canChangeScheduler0())
		throw new IllegalThreadStateException();

	this.scheduler = scheduler;
    }

    private native boolean canChangeScheduler0();

    public void setSchedulingParameters(SchedulingParameters scheduling) throws IllegalThreadStateException {
	if (isAlive())
	    if (!canChangeScheduler0())
		throw new IllegalThreadStateException();
	// A null argument is ignored and keeps the current parameters.
	if (scheduling == null)
	    return;
		

	// Binding casts to PriorityParameters, so other SchedulingParameters types throw
	// ClassCastException.
	if (this.scheduling != null && this.scheduling != scheduling)
	    ((PriorityParameters)this.scheduling).unbind(this);

	this.scheduling = scheduling;

	if (this.scheduling != null)
	    ((PriorityParameters)this.scheduling).bind(this);
	
	if (scheduling instanceof PriorityParameters) {
	    int priority = ((PriorityParameters)scheduling).getPriority();
	    // Example: with a minimum of 11, priority 20 becomes 10 and the minimum itself becomes 1.
	    priority = priority - PriorityScheduler.instance().getMinPriority() + 1;
	    
	    if (priority >= 0) {
	        setRTPriority(priority);
	    }
	    // A live thread passes the shifted value to native code even when it is negative.
	    if (isAlive())
		setNativeRealtimePriority(priority);
	}
    }

    private native void setNativeRealtimePriority(int p);

    /**
     * Uses the calling thread's scratch times. An absolute time is turned into the time left on
     * the given clock, while a relative time is used as given. The wait is on the thread's own
     * monitor, so a notifyAll on that thread, as in schedulePeriodic, ends the sleep early.
     */
    public static void sleep(Clock clock, HighResolutionTime time)
	throws InterruptedException {
	RealtimeThread thread = null;
	try {
	    thread = RealtimeThread.currentRealtimeThread();
	}
	catch (Exception ex) {} // do nothing
	long ms;
	int ns;
	clock.getTime(thread.at);

	if (time instanceof AbsoluteTime) {
	    thread.rt = ((AbsoluteTime)time).subtract(thread.at, thread.rt);
	    ms = thread.rt.getMilliseconds();
	    ns = thread.rt.getNanoseconds();
	    // A time already reached returns at once.
	    if (ms <= 0 && ns <= 0)
		return;
	}
	else {
	    ms = time.getMilliseconds();
	    ns = time.getNanoseconds();
	}
	
	synchronized(thread) {
	    thread.wait(ms, ns);
	}
    }

    public static void sleep(HighResolutionTime time)
	throws InterruptedException {
	sleep(Clock.getRealtimeClock(), time);
    }

    /**
     * Example: start 1000000 µs and deadline 4 ms 500000 ns gives 1004500 µs.
     */
    private long currentDeadlineMicros() {
		return startOfPeriodMicros +
				(1000 * releaseParameters.getDeadline().getMilliseconds()) + 
				(releaseParameters.getDeadline().getNanoseconds()/1000);
    }

    private native long startNextPeriodMicros0();
    
    /**
     * Receives an absolute target in wall-clock microseconds and the thread name parsed as an int,
     * or -1.
     */
    private native void sleepMicrosUntil0(long micros, int start_fd);
    private native int waitForNextPeriod0 (long milliSecs);

    /**
     * Delegates to the scheduler and returns false when there is none. The overloads below fill
     * each missing argument with the thread's current parameters.
     */
    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory,
				 ProcessingGroupParameters group) {
	if (scheduler != null)
	    return scheduler.setIfFeasible(this, release, memory, group);
	else
	    return false;
    }

    public boolean setIfFeasible(ReleaseParameters release, ProcessingGroupParameters group)  {
        return setIfFeasible(release, memoryParameters, group);
    }

    private boolean setIfFeasible(ProcessingGroupParameters group)  {
        return setIfFeasible(releaseParameters, memoryParameters, group);
    }

    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory) {
        return setIfFeasible(release, memory, groupParameters);
    }

    private boolean setIfFeasible(ReleaseParameters release) {
        return setIfFeasible(release, memoryParameters, groupParameters);
    }

    private boolean setIfFeasible(MemoryParameters memory) {
        return setIfFeasible(releaseParameters, memory, groupParameters);
    }

    /**
     * Adds the thread, tests the whole set, and removes it again if the set is infeasible. The
     * scheduler's lock is held, so others synchronizing on the scheduler see no partial state.
     */
    public boolean addIfFeasible()
    {
    if (scheduler != null)
	    synchronized (scheduler) {
		this.scheduler.addToFeasibility(this);
		if (!scheduler.isFeasible()) {
		    this.scheduler.removeFromFeasibility(this);
		    return false;
		}
		return true;
	    }
    else
	return false;
    }

    /**
     * Timer whose first firing comes at the start time it is given, the first deadline. The first
     * fire then switches the interval to the period field, which startDeadlineTimer assigns after
     * construction.
     */
    private static class DeadlineMissPeriodicTimer extends PeriodicTimer {
	private final RealtimeThread thread;
	private boolean firstTime;
	private AbsoluteTime starting;
	public RelativeTime period;
	
	public DeadlineMissPeriodicTimer (RealtimeThread t, HighResolutionTime st, RelativeTime it,
    		AsyncEventHandler handler) 
	{
		super (st, it, handler);
		
		thread = t;
		firstTime = true;
		starting = st.absolute(Clock.getRealtimeClock(), starting);
	}
	
	public void fire() {
	   // the first firing happens after the deadline; later ones once per period
	   if (firstTime) {
	      firstTime = false;
	      setInterval(period);
	   }
	   super.fire();
    }

	/**
	 * Reports true once the owning thread has terminated.
	 */
	boolean ended() {
	   return !thread.isAlive();
	}
    }

	/**
	 * Disables the timer and drops it; does nothing when there is no timer.
	 */
	private void stopDeadlineTimer() {
		if (deadlineTimer != null) {
			deadlineTimer.disable();
			deadlineTimer = null;
		}
	}
	
	/**
	 * Acts only on a live thread. Before the thread starts, start creates the timer instead.
	 */
	private void resetDeadlineTimer() {
		if (isAlive())
			stopDeadlineTimer();
		if (getReleaseParameters() != null && getReleaseParameters().getDeadlineMissHandler() != null &&
				isAlive()) {
			startDeadlineTimer();
		}
	}
	
	private void startDeadlineTimer() {
		AsyncEventHandler handler;
		
		if (getReleaseParameters() == null)
			return;
	
		handler = getReleaseParameters().getDeadlineMissHandler();
		
		if (handler == null)
			return;
			
		// Called only to fill the absoluteStart cache; the result is discarded.
		getStartMillis();
		// The first firing is the deadline of the current period, or of one starting now when
		// the current one has begun.
		long periodStartMillis = Math.max(startOfPeriodMicros / 1000, System.currentTimeMillis());
		
		// Example: start 3000000 µs, now 2500 ms, deadline 200 ms gives a first firing at 3200 ms,
		// and then one every period.
		deadlineTimer = new DeadlineMissPeriodicTimer(this,
			new AbsoluteTime(periodStartMillis + getReleaseParameters().getDeadline().getMilliseconds(), getReleaseParameters().getDeadline().getNanoseconds()),
			new RelativeTime(getPeriodMillis(), (int) getPeriodNanos()), handler);
		deadlineTimer.period = new RelativeTime(getPeriodMillis(), (int) getPeriodNanos());
		deadlineTimer.start();
		deadlineTimer.enable();
		// Blocks until the timer reports that it has started. Exceptions from the wait are
		// ignored.
		synchronized (deadlineTimer) {
			if (!deadlineTimer.started)
				try {deadlineTimer.wait(); } catch (Exception ex) {}
		}
}

    /**
     * Misses for which waitForNextPeriod still owes a false return. It is set to 0 whenever
     * periodic release parameters are set.
     */
    private int missedDeadlineCounter = 0;
	private DeadlineMissPeriodicTimer deadlineTimer = null;

	/**
	 * Adds the skipped periods, plus one more if the deadline in the period containing now has
	 * passed. Example: start 0, period 10000 µs, deadline 4000 µs, now 25000 µs gives 2, then
	 * 24000 ≤ 25000 adds 1, so 3.
	 */
	private void updateDeadlineMissedCounter() {
		long nSkippedPeriods = getSkippedPeriods();
		missedDeadlineCounter += nSkippedPeriods;
		if (startOfPeriodMicros + nSkippedPeriods * (1000 * getPeriodMillis() + getPeriodNanos() / 1000) + (1000 * releaseParameters.getDeadline().getMilliseconds()) + 
				(releaseParameters.getDeadline().getNanoseconds()/1000)  <=
			System.currentTimeMillis() * 1000)
			missedDeadlineCounter++;
	}
    /**
     * Three outcomes. Overdue with a miss handler, the misses become blocks, the thread waits
     * until schedulePeriodic has removed them, and then it sleeps and returns false. Overdue
     * without a handler, the misses are counted and false is returned at once without sleeping.
     * Otherwise it waits while descheduled, moves to the next boundary, sleeps until it and
     * returns true. Any other release kind throws.
     */
    public boolean waitForNextPeriod() throws IllegalThreadStateException {
		boolean retValue = true;
		
		if (debug)
			System.out.println("                     [RealtimeThread] waitForNextPeriod() is invoked.");
	
		if (releaseParameters != null && releaseParameters instanceof PeriodicParameters) {

			long currentTimeMicros = System.currentTimeMillis() * 1000;

			//do deadline miss raising. deadline timer will not raise them when they happen
			if (deadlineTimer != null)
				deadlineTimer.disable();
			if (currentTimeMicros > currentDeadlineMicros()) {
				try {
					if (getReleaseParameters().getDeadlineMissHandler() != null) {

						synchronized(this) {
							// Deadline misses are counted from the current period start, one for
							// each skipped period and at most one for the current period, which has
							// one deadline. Example: start 0, period 10000 µs, deadline 4000 µs, now
							// 25000 µs gives 2 skipped periods, 5000 µs into the current period, 1,
							// so 3 in total.
							long elapsedMicros = currentTimeMicros - startOfPeriodMicros;	
							long nPeriods = getSkippedPeriods();
							elapsedMicros -= nPeriods * (1000 * getPeriodMillis() + getPeriodNanos() / 1000);
							long nDeadlinesExceeded = (long) Math.min(1, Math.floor((double)elapsedMicros /
											((1000 * releaseParameters.getDeadline().getMilliseconds()) + (releaseParameters.getDeadline().getNanoseconds()/1000))));
							nDeadlinesExceeded += nPeriods;
		        					
							// Each miss adds a block, so the wait loop below holds the thread
							// until schedulePeriodic has been called once for each miss.
							descheduleBlockings += nDeadlinesExceeded;		
							if (nDeadlinesExceeded > 0)
								retValue = false;
							else
								retValue = true;
						}
					}
					else {
						// Counts the misses, moves the start past now, and uses up one miss for
						// this call.
						updateDeadlineMissedCounter();
						resetStartOfPeriod();
						missedDeadlineCounter--;
						if (deadlineTimer != null)
							deadlineTimer.enable();
						return false;
					}
                                
				} catch (Exception ex) {
					// The exception is printed and the normal wait-and-sleep path follows with the
					// current return value.
					ex.printStackTrace();
				}
			}
			else if (missedDeadlineCounter > 0) {
				missedDeadlineCounter--;
				if (deadlineTimer != null)
					deadlineTimer.enable();
				return false;
			}
			
			synchronized(this) {
				while (descheduleBlockings > 0) {
					// the thread has been descheduled
					try {
						if (deadlineTimer != null)
							deadlineTimer.enable();
						wait();
					} catch (Exception ex) {}
				}
			}
			// Moves the start to the first boundary after now, so periods that passed while
			// blocked are skipped rather than released back to back.
			resetStartOfPeriod();
			int tid = -1;
			try {
				// A name that is not an integer leaves -1.
				tid = Integer.parseInt(getName());
			} catch(Exception e) {}
			sleepMicrosUntil0(startOfPeriodMicros, tid);
			if (deadlineTimer != null)
				deadlineTimer.enable();
			}	
		else
			throw new IllegalThreadStateException("RealtimeThread not periodic");

		return retValue;
	}

    private Object arrival;
    private long previousArrival = 0; // this variable describes in ms the last arrival
    /**
     * Notifications not yet consumed, so a notifyArrival made before the wait is not lost.
     */
    private int arrivalCount = 0;
	
    /**
     * Uses up one arrival and waits only when none is pending. An interrupted wait returns false
     * without using one up. For sporadic release it then sleeps out the rest of the minimum
     * interarrival: with a minimum of 100 ms and the last arrival 30 ms ago, it sleeps 70 ms.
     */
    public boolean waitForArrival() {
    synchronized(arrival) {
    	if (previousArrival == 0)
    		previousArrival = System.currentTimeMillis();
    	if (arrivalCount == 0)	
			try {
			    arrival.wait();
			}
		    catch (Exception ex) {
			return false;
		    }
		arrivalCount--;
    }

    if ((releaseParameters != null) && (releaseParameters instanceof SporadicParameters)) {
    	long elapsedTime = System.currentTimeMillis() - previousArrival;
    	long minInterarrival = ((SporadicParameters)releaseParameters).getMinimumInterarrival().getMilliseconds();
    	if (elapsedTime < minInterarrival)
    		try {
				Thread.sleep(minInterarrival - elapsedTime);
			}
    		catch(Exception ex) {}		
    	previousArrival = System.currentTimeMillis();
	}

	return true;
    }
	
    /**
     * Adds one pending arrival before waking a single waiter, so a waiter that has not yet blocked
     * still sees it.
     */
    public void notifyArrival() {
		synchronized(arrival) {
			arrivalCount++;
	    	arrival.notify();
		}
	}

    /**
     * Pushes the thread's own area unless it is already the entry at the deepest index of the
     * stack. A scoped area gains one reference under its lock.
     */
    void enterMemoryArea() {

		if (memoryArea != null) {
			MemoryArea outerArea = getOuterMemoryArea(getMemoryAreaStackDepth() - 1);
		    if (memoryArea.equals(outerArea))
		    	return;
	
	    	synchronized(memoryArea) {
	    		pushMemoryArea(memoryArea);
			    if (memoryArea instanceof ScopedMemory)
				    ((ScopedMemory)memoryArea).incrementReferenceCount();
	    	}
		}
    }
	
    /**
     * Pops every area until none is current, taking one reference from each scoped area as it
     * goes.
     */
    void exitMemoryArea() {
    	MemoryArea currentArea = getCurrentMemoryArea();
	    	
		do {
		    synchronized(currentArea) {
				if (currentArea instanceof ScopedMemory)
	        		((ScopedMemory)currentArea).decrementReferenceCount();
	        	popMemoryArea();
				currentArea = getCurrentMemoryArea();			
		    }
	    } while (currentArea != null);
    }

    /**
     * Counts the bytes first and checks the limits after, so a refused request still adds to the
     * counters. A negative limit turns its check off. An area that is the thread's own area and
     * immortal counts in both totals.
     */
    private synchronized boolean allowAllocation(MemoryArea area, int bytesToAllocate) {
		long maxRate;
	    long maxMemoryArea;
	    long maxImmortal;
	    if (memoryParameters == null)
	    	return true;
	    if ((area == null) || (area instanceof HeapMemory))
	    		heapAllocated = heapAllocated + bytesToAllocate;
	    if (area != null) {
			if ((area instanceof ImmortalMemory) || (area instanceof ImmortalPhysicalMemory))
	    		immortalAllocated = immortalAllocated + bytesToAllocate;
	    	if (area.equals(memoryArea))
	    		memAreaAllocated = memAreaAllocated + bytesToAllocate;
		}
	    if ((maxRate = memoryParameters.getAllocationRate()) >= 0) {
	    	float rate;
	    	long currTime = System.currentTimeMillis();
	    	// Heap units per millisecond since construction, using integer division; the first
	    	// millisecond counts as one.
	    	rate = (heapAllocated / Math.max(currTime - startTime, 1));
	    	// Example: 5000 units after 10 ms gives 500, which is refused when maxRate is below
	    	// 500.
	    	if (rate > maxRate )
				return false;
	    }
	    if ((maxImmortal = memoryParameters.getMaxImmortal()) >= 0) {
	    	if (immortalAllocated > maxImmortal)
				return false;
	    }
	    if ((maxMemoryArea = memoryParameters.getMaxMemoryArea()) >= 0) {
	    	if (memAreaAllocated > maxMemoryArea)
				return false;
	    }
	    return true;
    }

    void setPendingFalse() {
	pending = false;
    }

    boolean getPending() {
	return pending;
    }

    /**
     * Asks native code for the area outside mem on the current thread's stack. If there is none,
     * it falls back to the thread's own area. A plain Thread gets null.
     */
    static MemoryArea getOuterMemoryArea(MemoryArea mem) {
	Thread t = Thread.currentThread();
	MemoryArea area = null;

	if (t instanceof RealtimeThread)
	    area = ((RealtimeThread)t).getOuterMemoryArea0(mem);
	if (area == null && t instanceof RealtimeThread)
		return ((RealtimeThread)t).memoryArea;
	else return area;
    }
	
    private static native MemoryArea getCurrentMemoryArea0();
	
    public static MemoryArea getCurrentMemoryArea() {
	return getCurrentMemoryArea0();
    }
	
    public void start() {
	MemoryArea ma = MemoryArea.getMemoryArea(this);
	int nPopped = 0;
	MemoryArea[] maPopped = null;
		
	// When the thread object lives in scoped memory, every scoped area on the creator's stack gets
	// one more reference for the new thread. These are undone if start throws, and the exception
	// is passed on.
	if (ma instanceof ScopedMemory) {
	    nPopped = getMemoryAreaStackDepth();
	    maPopped = new MemoryArea[nPopped];
	    getMemoryAreaStack(maPopped);
	    for (int i = 0; i < nPopped; i++){
		if (maPopped[i] instanceof ScopedMemory) {
		    ((ScopedMemory)maPopped[i]).incrementReferenceCount();
		}
	    }
	}	
	try {
	    // Example: a creator stack of depth 3 whose top entry is this thread's scoped area gives
	    // index 2; otherwise it gives 3. When the thread object is not in scoped memory, nPopped
	    // stays 0 and the index is 0.
	    if (memoryArea instanceof ScopedMemory && maPopped != null &&
		memoryArea == maPopped[nPopped - 1])
		initialMemoryAreaIndex = nPopped - 1;
	    else
		initialMemoryAreaIndex = nPopped;
	    // The deadline timer exists before the thread runs, so its first waitForNextPeriod
	    // disables it; a thread already started keeps the one it has.
	    if (getState() == State.NEW)
		startDeadlineTimer();
	    super.start();
	}
	catch (Throwable t) {
	    if (ma instanceof ScopedMemory && maPopped != null) {
		for (int i = 0; i < nPopped; i++) {
		    if (maPopped[i] instanceof ScopedMemory)
			((ScopedMemory)maPopped[i]).decrementReferenceCount();
		}
	    }
	    throw t;
	}
    }
	
    /**
     * Null is refused; the other parameters stay as they are.
     */
    public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters parameters) {
	if (parameters == null)
	    return false;

	return setIfFeasible(parameters);
    }

    /**
     * Under the scheduler lock, it leaves the feasibility set and swaps in the new parameters.
     * addIfFeasible re-enters that lock and removes the thread on failure. On failure the old
     * parameters are restored and the thread is added back.
     */
    public boolean setSchedulingParametersIfFeasible(SchedulingParameters parameters) {

	if (parameters == null)
	    return false;

	if (scheduler != null)
	    synchronized(scheduler) {
		SchedulingParameters oldParams = this.scheduling;
		
		this.removeFromFeasibility();
		this.setSchedulingParameters(parameters);
			
		if (this.addIfFeasible())
		    return true;
		else {
		    this.setSchedulingParameters(oldParams);
		    this.addToFeasibility();
		    return false;
		}
	    }
	else
	    return false;
    }

    public boolean setReleaseParametersIfFeasible(ReleaseParameters parameters) {
	if (parameters == null)
	    return false;

	return setIfFeasible(parameters);
    }

    public boolean setMemoryParametersIfFeasible(MemoryParameters parameters) {
	
	if (parameters == null)
	    return false;

	return setIfFeasible(parameters);
    }

    private static native int getMemoryAreaStackDepth0();

    static native void getMemoryAreaStack(MemoryArea[] scopeStack);	

    /**
     * Push and pop act on the per-thread stack that enterMemoryArea and exitMemoryArea use.
     */
    native void pushMemoryArea(MemoryArea area);
    
    native MemoryArea popMemoryArea();

    native MemoryArea getOuterMemoryArea0(MemoryArea mem); 

    /**
     * Called by interrupt just before the thread's normal interrupt.
     */
    native void postAIE(AsynchronouslyInterruptedException aie);

    /**
     * Both this and getMemoryAreaStackDepth return the same native depth.
     */
    static int getMemoryAreaStackSize() {
		return getMemoryAreaStackDepth0();
    }

    public static int getMemoryAreaStackDepth(){
		return getMemoryAreaStackDepth0();
    }

    /**
     * Returns null for a negative depth or a plain Thread caller, because the ClassCastException
     * is caught.
     */
    public static MemoryArea getOuterMemoryArea(int depth) {
		if (depth < 0)
	    	return null;
		try {
		    currentRealtimeThread();
		    return getOuterMemoryArea1(depth);
		}
		catch (ClassCastException cce) {
	    	return null;
		}
    }

    private static native MemoryArea getOuterMemoryArea1(int depth);
    
    /**
     * Returns -1 for a plain Thread caller; otherwise it returns the index that start recorded.
     */
    public static int getInitialMemoryAreaIndex() {
		try {
		    return currentRealtimeThread().getInitialMemoryAreaIndexInternal();
		}
		catch (ClassCastException cce) {
		    return -1;
		}
	}

    int getInitialMemoryAreaIndexInternal() {
	return initialMemoryAreaIndex;
    }
}
