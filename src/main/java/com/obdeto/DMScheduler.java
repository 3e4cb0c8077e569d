package com.obdeto;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import javax.realtime.AbsoluteTime;
import javax.realtime.AsyncEventHandler;
import javax.realtime.HighResolutionTime;
import javax.realtime.MemoryParameters;
import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.PeriodicParameters;
import javax.realtime.PriorityParameters;
import javax.realtime.ProcessingGroupParameters;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;
import javax.realtime.ReleaseParameters;
import javax.realtime.Schedulable;
import javax.realtime.Scheduler;
import javax.realtime.SporadicParameters;

/** 
 * @(#) DMScheduler.java - Deadline Monotonic Scheduler 
 */

public class DMScheduler 
        extends Scheduler {

    /**
     * Priority band for feasible schedulables, from 11 to 266; 266 − 11 = 255 matches the length
     * of priorityQuota.
     */
    private final int PERIODIC_PRIORITY_BAND_INITIAL = 11;
    private final int PERIODIC_PRIORITY_BAND_FINAL = 266;

    private int[] priorityQuota;

    private static SchedulableWrapper comparator;
    private static DMScheduler theScheduler= null;
    
    // Keep the feasible and infeasible sets.
    TreeSet feasibleSet = null;
    TreeSet infeasibleSet = null;
    // Wrappers made so far: the order of making breaks ties between equal deadlines.
    private long wrappers = 0;
    
    /**
     * comparator is static, so every construction replaces the one shared by all instances.
     */
    public DMScheduler() {
        comparator= new SchedulableWrapper();
        feasibleSet = new TreeSet(comparator);
	infeasibleSet = new TreeSet(comparator);
	priorityQuota = new int[255];
    }
    
    /**
     * Creates the scheduler on first call and returns that same instance afterwards.
     */
    public static DMScheduler instance() {
        if(theScheduler == null)
            theScheduler= new DMScheduler();
        return theScheduler;
    }
    
    // The utilization bound returned is a measurement of the deviation from 
    // the following schedulability criterion: U <= N*(2 ^ (1/N)-1)
    private float utilizationBound(SchedulableWrapper targ, int n) {
        // Deadline over period, both in nanoseconds; a 5 ms deadline with a 10 ms period gives
        // 0.5. Below 0.5 the ratio itself is returned. For u = 1 and n = 2 the bound is 2·(√2 − 1)
        // ≈ 0.828, and for u = 0.5 and n = 1 it is 0.5.
        float u = (float)(targ.pp.getDeadline().getMilliseconds() * 1000000L +
                targ.pp.getDeadline().getNanoseconds()) /
                (float)(targ.pp.getPeriod().getMilliseconds() * 1000000L +
                targ.pp.getPeriod().getNanoseconds());
        if(u >= 0.5)
            return (float)(n * (Math.pow(2 * u, (1.0/n)) - 1) + 1) - u;
        else
            return u;
    }
    
    /**
     * Returns false and queues s as infeasible when another entry is already infeasible, when
     * period, cost or deadline is missing, when the deadline exceeds the period, when the
     * comparison throws, or when utilization exceeds the bound. On success, priorities are
     * reassigned across the whole feasible set.
     */
    protected boolean addToFeasibility(Schedulable s) {
        float u = 0;
        int n = 1;
        
	// Once anything is infeasible, new schedulables are queued as infeasible too.
	if(!infeasibleSet.isEmpty()) {
	    infeasibleSet.add( new SchedulableWrapper(s, null, 0) );
            return false;
        }
        
        RelativeTime period = null, cost = null, deadline = null;
        HighResolutionTime start = null;
        AsyncEventHandler dmh = null;
        ReleaseParameters rp = s.getReleaseParameters();
        ProcessingGroupParameters pgp = s.getProcessingGroupParameters();
        
        if(rp != null) {
            cost = rp.getCost();
            deadline = rp.getDeadline();
            dmh = rp.getDeadlineMissHandler();
            if(rp instanceof PeriodicParameters) {
                period = ((PeriodicParameters)rp).getPeriod();
                start = ((PeriodicParameters)rp).getStart();
            } else {
                if(rp instanceof SporadicParameters) {
                    period = ((SporadicParameters)rp).getMinimumInterarrival();
                }
            }
        }
        // Values the release parameters lack are taken from the processing group. Without a group,
        // the period falls back to the deadline and the start to time zero.
        if(pgp != null) {
            if(period == null)
                period = pgp.getPeriod();
            if(deadline == null)
                deadline = pgp.getDeadline();
            if(cost == null)
                cost = pgp.getCost();
            if(start == null)
                start = pgp.getStart();
            if(dmh == null)
                dmh = pgp.getDeadlineMissHandler();
        } else {
            if(period == null)
                period = deadline;
            if(start == null)
                start = new AbsoluteTime(0, 0);
        }
        
        if((period != null) && (cost != null) && (deadline != null)) {
            // A deadline longer than its period is always rejected.
            if(deadline.compareTo(period) > 0) {
                infeasibleSet.add( new SchedulableWrapper(s, null, 0) );
                return false;
            }
            // Sporadic and group values are normalised into PeriodicParameters so the comparator
            // and the utilization sum read one type.
            SchedulableWrapper target = new SchedulableWrapper(s, 
                    new PeriodicParameters(start, period, cost, 
                        deadline, null, dmh), 0);
            
            // Walks in deadline order. Entries with a deadline no later than the target add
            // cost/period to u and take the next number, and the target moves one above them.
            // Later entries are pushed one number up, so the target sits between the two groups.
            // u starts with the target's own cost/period.
            u = (float)(cost.getMilliseconds() * 1000000L + cost.getNanoseconds()) /
                (float)(period.getMilliseconds() * 1000000L + period.getNanoseconds());
            Iterator i = feasibleSet.iterator();
	    int p = PERIODIC_PRIORITY_BAND_INITIAL;
	    target.possiblePriority = p;
            while(i.hasNext()) {
                SchedulableWrapper test = (SchedulableWrapper)i.next();

                try { 
		    if(test.compare(test, target) <= 0) {
			u += (float)(test.pp.getCost().getMilliseconds() * 1000000L + 
						  test.pp.getCost().getNanoseconds()) /
			    (float)(test.pp.getPeriod().getMilliseconds() * 1000000L + 
					test.pp.getPeriod().getNanoseconds());
			n++;					     
		        test.possiblePriority = p;
			p++;
			target.possiblePriority = p;
		    } else {
		    	p++;
		        test.possiblePriority = p;
		    }
                } catch (Exception e) {
			infeasibleSet.add( target );
			return false;
		}

            } 
            
            // Example: a target and one earlier entry, each with 2 ms cost every 10 ms, give u = 0.4
            // and n = 2. This is then checked against the bound derived from the target's
            // deadline/period ratio.
            if(u > utilizationBound(target, n)) {
		infeasibleSet.add( target );
		return false;
		
	    } else {
                feasibleSet.add(target);
		// assign actual priorities now.
		if(p > PERIODIC_PRIORITY_BAND_FINAL) {
		    // need to rearrange
		    int inc = PERIODIC_PRIORITY_BAND_FINAL - PERIODIC_PRIORITY_BAND_INITIAL;
		    // Example: with p = 300 and inc = 255, every slot gets 1, and slots 211 to 254 get 2.
		    for(int j = 0; j < inc; j++) {
			priorityQuota[j]  = p/inc; 
			if(j > (inc - p%inc))
			    priorityQuota[j]++;
		    }
		    Iterator iter = feasibleSet.iterator();
		    int jj = 0;
		    int pp = PERIODIC_PRIORITY_BAND_INITIAL;
		    while(iter.hasNext()) {
		    	((SchedulableWrapper)iter.next()).possiblePriority = pp;
			priorityQuota[jj]--;
		    	if(priorityQuota[jj] == 0) {
			    pp++;
			    jj++;
		    	}
		    }
		}
		// okay now we can assign priorities as we want! The numbers are mirrored in the band,
		// so the shortest deadline takes the highest priority.
		for(Iterator a = feasibleSet.iterator(); a.hasNext();) {
		    SchedulableWrapper fin = (SchedulableWrapper)a.next();
		    fin.sched.setSchedulingParameters(new PriorityParameters(PERIODIC_PRIORITY_BAND_INITIAL +
			PERIODIC_PRIORITY_BAND_FINAL - fin.possiblePriority));
		}
                return true;
            }
        } else {
	    infeasibleSet.add( new SchedulableWrapper(s, null, 0) );
            return false;
        }
    }
    
    /**
     * The set is emptied before the retry, so addToFeasibility's infeasible-set check does not
     * turn every entry away at once. After the first failure, the rest are queued again.
     */
    public boolean isFeasible() {
        if(infeasibleSet.isEmpty())
            return true;
        SchedulableWrapper target;
        TreeSet tmpSet = (TreeSet)infeasibleSet.clone();
	infeasibleSet.clear();
        Iterator i = tmpSet.iterator();
        while(i.hasNext()) {
            target = (SchedulableWrapper)i.next();
            addToFeasibility(target.sched);
        }
        return infeasibleSet.isEmpty();
    }

    /**
     * Applies the new parameters first, in place of s's old entry. If anything is left
     * infeasible, s is removed and the old parameters are restored with their entry. The result
     * of addToFeasibility is not read; isFeasible decides.
     */
    public boolean changeIfFeasible(Schedulable s, ReleaseParameters pp, MemoryParameters p) {
        ReleaseParameters oldR;
        MemoryParameters oldM;
        oldR = s.getReleaseParameters();
        oldM = s.getMemoryParameters();
        s.setReleaseParameters(pp);
        s.setMemoryParameters(p);
        boolean held = removeFromSet(s, infeasibleSet) || removeFromSet(s, feasibleSet);
        addToFeasibility(s);
        if(!isFeasible()) {
            removeFromFeasibility(s);
            s.setReleaseParameters(oldR);
            s.setMemoryParameters(oldM);
            if(held)
                addToFeasibility(s);
            return false;
        } else {
            return true;
        }
    }
    
    public boolean setIfFeasible(Schedulable s, ReleaseParameters release, MemoryParameters memory) {
        return changeIfFeasible(s, release, memory);
    }

    /**
     * Linear search, because the set is ordered by deadline rather than by schedulable. Only the
     * first match is removed.
     */
    private boolean removeFromSet(Schedulable s, TreeSet set) {
        Iterator iter;
        iter = set.iterator();
        while(iter.hasNext()) {
            SchedulableWrapper killTarget = (SchedulableWrapper)iter.next();
            if(killTarget.sched.equals(s)) {
                set.remove(killTarget);
                return true;
            }
        }
        return false;
    }
    
    // This method needs to be synchronized!
    protected boolean removeFromFeasibility(Schedulable s) {       
        synchronized(this) {
            // The feasible set is searched only if s was not queued as infeasible. The retry
            // afterwards lets queued entries use the freed room.
            if(!removeFromSet(s, infeasibleSet))
                removeFromSet(s, feasibleSet);
            return isFeasible();
        }
    }
    
    public static Scheduler getDefaultScheduler() {     
        return instance();
    }
    
    public String getPolicyName() {
        return (new String("Deadline Monotonic"));
    }


    /**
     * Threads are started directly. Any other schedulable runs as the logic of a new
     * RealtimeThread that carries its parameters. That thread starts whatever addToFeasibility
     * returns.
     */
    public void fireSchedulable(Schedulable s) {
        System.out.println("DMScheduler.java: firing schedulable");
        if (s instanceof NoHeapRealtimeThread) {
            ((NoHeapRealtimeThread)s).start();
        } else
        if (s instanceof RealtimeThread) {
            ((RealtimeThread)s).start();
        } else {
            RealtimeThread rt_schedulable;

            rt_schedulable = new RealtimeThread(s.getSchedulingParameters(), s.getReleaseParameters(), s.getMemoryParameters(), null, s.getProcessingGroupParameters(), s);
            addToFeasibility(rt_schedulable);
            rt_schedulable.start();
        }
    }

    
    /**
     * One class serves both as the set element and as the sets' comparator.
     */
    private class SchedulableWrapper
            implements Comparator {
        public Schedulable sched;
        public int possiblePriority;
        public PeriodicParameters pp;
        private long made;
        
        // Used as the comparator instance for the sets.
        public SchedulableWrapper() {}
        
        public SchedulableWrapper(Schedulable s, PeriodicParameters param, int i) {
            sched = s;
            pp = param;
            possiblePriority = i;
            made = ++wrappers;
        }
        
        // Orders by deadline, wrappers without parameters last, then in the order they were made.
        public int compare(Object o1, Object o2) throws ClassCastException {
            SchedulableWrapper sw1 = (SchedulableWrapper)o1;
            SchedulableWrapper sw2 = (SchedulableWrapper)o2;
            int c;
            try {
                c = sw1.pp.getDeadline().compareTo(sw2.pp.getDeadline());
            } catch(NullPointerException e) {
                c = (sw1.pp == null ? 1 : 0) - (sw2.pp == null ? 1 : 0);
            }
            return c != 0 ? c : Long.compare(sw1.made, sw2.made);
        }
    }
}
