/*
 * What a scheduler runs: a Runnable that gives out its release, memory, scheduling and
 * processing-group parameters and its scheduler. Each parameter has a setter, and release also has
 * a feasibility-checked setter.
 */
package javax.realtime;

/**
 * An object a scheduler runs: a thread, or the logic of one.
 */
public interface Schedulable extends Runnable {
    ReleaseParameters getReleaseParameters();

    void setReleaseParameters(ReleaseParameters release);

    boolean setReleaseParametersIfFeasible(ReleaseParameters release);

    MemoryParameters getMemoryParameters();

    void setMemoryParameters(MemoryParameters memory);

    SchedulingParameters getSchedulingParameters();

    void setSchedulingParameters(SchedulingParameters scheduling);

    ProcessingGroupParameters getProcessingGroupParameters();

    void setProcessingGroupParameters(ProcessingGroupParameters group);

    Scheduler getScheduler();
}
