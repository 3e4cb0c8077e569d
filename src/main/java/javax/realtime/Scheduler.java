package javax.realtime;

public abstract class Scheduler {

    protected Scheduler() {
    }

    public static Scheduler getDefaultScheduler() {
	return PriorityScheduler.instance();
    }

    static native int getScheduler();

    protected abstract boolean addToFeasibility(Schedulable schedulable);

    protected abstract boolean removeFromFeasibility(Schedulable schedulable);

    public abstract boolean isFeasible();

    public abstract void fireSchedulable(Schedulable schedulable);

    public abstract String getPolicyName();

    public abstract boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release,
					  MemoryParameters memory);

    /**
     * A scheduler that does not weigh processing groups decides on the other parameters alone.
     */
    public boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release,
				 MemoryParameters memory, ProcessingGroupParameters group) {
	return setIfFeasible(schedulable, release, memory);
    }

    /**
     * Whether the schedulable is in this scheduler's feasibility set, for schedulers that say.
     */
    boolean inFeasibility(Schedulable schedulable) {
	return false;
    }
}
