/*
 * Tracks the schedulables admitted under earliest-deadline-first and judges the set feasible while
 * its summed utilisation stays at or below 1. The add and remove methods change the shared static
 * set and return the new verdict. setIfFeasible swaps in new parameters under locks on
 * Scheduler.class and this, and rolls them back when the predicted load would exceed 1.
 * fireSchedulable starts threads directly and wraps other schedulables in a new thread.
 */
package javax.realtime;

import java.util.HashSet;
import java.util.Iterator;

public class EDFScheduler extends Scheduler {

    /**
     * Times are folded to nanoseconds as milliseconds times 1,000,000 plus nanoseconds, so a 2 ms
     * cost over a 10 ms period gives 0.2. Missing release parameters, or a missing cost or period
     * on periodic and sporadic ones, give 0.
     */
    private float getSchedulableLoad(Schedulable s) {
        float load = 0;
        if(s.getReleaseParameters() == null) return load;

        if(s.getReleaseParameters() instanceof PeriodicParameters) {
            PeriodicParameters pp = (PeriodicParameters)s.getReleaseParameters();
            if(pp.getCost() == null || pp.getPeriod() == null)
                return load;
            load += (pp.getCost().getMilliseconds() * 1000 * 1000 + pp.getCost().getNanoseconds()) * 1.0f /
                    ((pp.getPeriod().getMilliseconds() * 1000 * 1000 + pp.getPeriod().getNanoseconds()) * 1.0f);
        } else if(s.getReleaseParameters() instanceof SporadicParameters) {
            SporadicParameters sp = (SporadicParameters)s.getReleaseParameters();
            if(sp.getCost() == null || sp.getMinimumInterarrival() == null)
                return load;
            load += (sp.getCost().getMilliseconds() * 1000 * 1000 + sp.getCost().getNanoseconds()) * 1.0f /
                    ((sp.getMinimumInterarrival().getMilliseconds() * 1000 * 1000 + sp.getMinimumInterarrival().getNanoseconds()) 
            		* 1.0f);
        } else {
            // Anything neither periodic nor sporadic is cast to AperiodicParameters. A missing
            // cost counts as 0 and the divisor starts at 1 ns. A processing group's period takes
            // precedence over the deadline, so a group with no period leaves the divisor at 1 even
            // when a deadline is set.
            AperiodicParameters ap = (AperiodicParameters)s.getReleaseParameters();
            long cost = 0; long time = 1;
            if(ap.getCost() != null)
                cost = ap.getCost().getMilliseconds() * 1000 * 1000 + ap.getCost().getNanoseconds();
            if(s.getProcessingGroupParameters() != null) {
                ProcessingGroupParameters pgp = s.getProcessingGroupParameters();
                if(pgp.getPeriod() != null) {
                    time = pgp.getPeriod().getMilliseconds() * 1000 * 1000 + 
                            pgp.getPeriod().getNanoseconds();
                } 
            } else if(ap.getDeadline() != null) {
                time = ap.getDeadline().getMilliseconds() * 1000 * 1000 + ap.getDeadline().getNanoseconds();
            }
            load += cost * 0.1f / (time * 0.1f);
        }
        return load;
    }

    private float getLoad() {
        float load = 0;
        // Takes no lock of its own; isFeasible and setIfFeasible call it while holding this.
        for(Iterator it = feasibilitySet.iterator(); it.hasNext();) {
        	Schedulable s = (Schedulable)it.next();
           load += getSchedulableLoad(s);
        }
        return load;
    }

    /**
     * 
     * 检查EDF调度策略的可调度性，可调度性的标准为负载不大于1
     *
     */
    public synchronized boolean isFeasible() {
        return (getLoad() <= 1);
    }
    
    /**
     * Creates an instance only if the field is null; the field is already set when the class
     * loads.
     */
    public static EDFScheduler instance() {
        if(defaultEDFScheduler == null)
            defaultEDFScheduler = new EDFScheduler();
        return defaultEDFScheduler;
    }

    /**
     * The set is recreated if null. The add is never refused: s stays in the set even when it
     * pushes the load past 1, and the returned verdict only reports that.
     */
    protected boolean addToFeasibility(Schedulable s) {
        synchronized (this) {
            if(feasibilitySet == null) 
            	feasibilitySet = new HashSet();
            if(!feasibilitySet.contains(s)) {
                feasibilitySet.add(s);
            }
            return isFeasible();
        }
    }

    boolean inFeasibility(Schedulable s) {
        return feasibilitySet.contains(s);
    }

    protected boolean removeFromFeasibility(Schedulable s) {
        synchronized (this) {
            if(feasibilitySet != null) feasibilitySet.remove(s);
            return isFeasible();
        }
    }

   /**
    * Passes the schedulable's current processing group, so the group stays unchanged.
    */
   public boolean setIfFeasible(Schedulable s, 
            ReleaseParameters release, MemoryParameters memory) 
    {
        return setIfFeasible(s, release, memory, s.getProcessingGroupParameters());
    }

    /**
     * Null arguments keep the current value. On rejection the old parameters are restored and s is
     * re-added if it was in the set, so the set holds s afterwards as it did before.
     */
    public boolean setIfFeasible(Schedulable s, 
            ReleaseParameters release, 
            MemoryParameters memory,
            ProcessingGroupParameters group) 
    {
        ReleaseParameters old_release = s.getReleaseParameters();
        MemoryParameters old_memory = s.getMemoryParameters();
        ProcessingGroupParameters old_group = s.getProcessingGroupParameters();
        // A schedulable outside the set has no load in it to take out, and is not put back.
        boolean held = inFeasibility(s);
        float oldLoad = held ? getSchedulableLoad(s) : 0;

        // Both locks are held so that the load read, the parameter swap and the re-add happen as
        // one step. removeFromFeasibility and addToFeasibility re-enter the lock on this.
        synchronized (Scheduler.class) {
            synchronized (this) {
                float load = getLoad();
                // load still holds s's old share (oldLoad), which is taken out again when
                // the new share is added.
                removeFromFeasibility(s);
                if(release != null) s.setReleaseParameters(release);
                if(memory != null) s.setMemoryParameters(memory);
                if(group != null) s.setProcessingGroupParameters(group);
                System.out.println("      PriorityScheduler: load " + load + ", new load " + getSchedulableLoad(s) + ", prev load " + oldLoad);
                // Example: a set load of 0.9 in which s held 0.3, with a new share of 0.5, gives
                // 0.9 + 0.5 - 0.3 = 1.1, so the change is rejected.
                if(load + getSchedulableLoad(s) - oldLoad <= 1) {
                    addToFeasibility(s);
                    return true;
                } else { // restore
                    s.setReleaseParameters(old_release);
                    s.setMemoryParameters(old_memory);
                    s.setProcessingGroupParameters(old_group);
                    if(held) addToFeasibility(s);
                }
            }
        }

        return false;
    }

    public void fireSchedulable(Schedulable s) {
        if(s instanceof NoHeapRealtimeThread) {
            ((NoHeapRealtimeThread) s).start();
        } else if(s instanceof RealtimeThread) {
            ((RealtimeThread) s).start();
        } else {
            // A schedulable that is not a thread becomes the logic of a new RealtimeThread built
            // from its own scheduling, release, memory and group parameters. The thread, not s, is
            // entered into its scheduler's feasibility set before it starts.
            RealtimeThread s2 = new RealtimeThread(s.getSchedulingParameters(),
                                        s.getReleaseParameters(),
                                        s.getMemoryParameters(), null, 
                                        s.getProcessingGroupParameters(), s);
            s.getScheduler().addToFeasibility(s2);
            s2.start();
        }
    }

    public String getPolicyName() {
        return new String("EDF (Earliest Deadline First)");
    }

    static EDFScheduler defaultEDFScheduler = new EDFScheduler();
    
    /*
     * this field will be synchronized with 'this'
     */
    static HashSet feasibilitySet = new HashSet();
}
