package javax.realtime;

/**
 * Logic run when an AsyncEvent it is added to fires. A scheduler runs it as a schedulable, as the
 * logic of a RealtimeThread.
 */
public class AsyncEventHandler implements Schedulable {
    private SchedulingParameters scheduling;
    private ReleaseParameters release;
    private MemoryParameters memory;
    private ProcessingGroupParameters group;
    private Scheduler scheduler = Scheduler.getDefaultScheduler();

    public AsyncEventHandler() {
    }

    /**
     * What the handler does; subclasses override it.
     */
    public void handleAsyncEvent() {
    }

    /**
     * Called by AsyncEvent.fire on the firing thread.
     */
    final void handle() {
	handleAsyncEvent();
    }

    public void run() {
	handleAsyncEvent();
    }

    public ReleaseParameters getReleaseParameters() {
	return release;
    }

    public void setReleaseParameters(ReleaseParameters release) {
	this.release = release;
    }

    public boolean setReleaseParametersIfFeasible(ReleaseParameters release) {
	return scheduler.setIfFeasible(this, release, memory, group);
    }

    public MemoryParameters getMemoryParameters() {
	return memory;
    }

    public void setMemoryParameters(MemoryParameters memory) {
	this.memory = memory;
    }

    public SchedulingParameters getSchedulingParameters() {
	return scheduling;
    }

    public void setSchedulingParameters(SchedulingParameters scheduling) {
	this.scheduling = scheduling;
    }

    public ProcessingGroupParameters getProcessingGroupParameters() {
	return group;
    }

    public void setProcessingGroupParameters(ProcessingGroupParameters group) {
	this.group = group;
    }

    public Scheduler getScheduler() {
	return scheduler;
    }

    public void setScheduler(Scheduler scheduler) {
	this.scheduler = scheduler;
    }
}
