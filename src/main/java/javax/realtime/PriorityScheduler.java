/*
 * Implements a fixed-priority scheduler that admits schedulables by a utilization test. Each
 * member of a static feasibility set adds its cost divided by its period, its minimum
 * interarrival, or a group period or deadline, and the set counts as feasible while the sum stays
 * at or below 1.0. The add and remove methods change the set and then report that test.
 * setIfFeasible installs new parameters, tests the projected total, and puts the old parameters
 * back if the total is too high. The set is static, so every instance shares it, and the static
 * priority queries read it too.
 */
package javax.realtime;

import java.util.HashSet;
import java.util.Iterator;

public class PriorityScheduler extends Scheduler {

	/**
	 * Upper end of the range that the static queries report for threads in the feasibility set;
	 * other threads get the java.lang.Thread range.
	 */
	public static final int MAX_PRIORITY = 265;

	public static final int MIN_PRIORITY = 11;

	/**
	 * Created when the class loads; instance() builds a new one only if this field has been set to
	 * null.
	 */
	static PriorityScheduler defaultScheduler = new PriorityScheduler();

	/**
	 * Holds Schedulable objects, and the set itself ignores duplicates; it backs both the load sum
	 * and the static priority queries.
	 */
	static HashSet feasibilitySet = new HashSet();

	protected PriorityScheduler() {
	}

	/**
	 * Returns this schedulable's share of the processor, with every time converted to nanoseconds.
	 * For example, a cost of 2 ms with a period of 10 ms gives 2,000,000 / 10,000,000 = 0.2. A
	 * schedulable with no release parameters contributes 0.
	 */
	private float getSchedulableLoad(Schedulable schedulable) {
		float load = 0;
		if (schedulable.getReleaseParameters() != null) {
			if (schedulable.getReleaseParameters() instanceof PeriodicParameters) {
				PeriodicParameters periodic = (PeriodicParameters) schedulable
						.getReleaseParameters();
				if ((periodic.getCost() == null)
						|| (periodic.getPeriod() == null)) {
					// no cost or period: contributes no load
				} else {
					load = load
							+ ((periodic.getCost().getMilliseconds() * 1000
									* 1000 + periodic.getCost()
									.getNanoseconds())
									* 1.0f / (periodic.getPeriod()
									.getMilliseconds()
									* 1000 * 1000 + periodic.getPeriod()
									.getNanoseconds()) * 1.0f);
				}
			} else if (schedulable.getReleaseParameters() instanceof SporadicParameters) {
				SporadicParameters sporadic = (SporadicParameters) schedulable
						.getReleaseParameters();
				if ((sporadic.getCost() == null)
						|| (sporadic.getMinimumInterarrival() == null)) {
					// no cost or interarrival: contributes no load
				} else {
					load = load
							+ ((sporadic.getCost().getMilliseconds() * 1000
									* 1000 + sporadic.getCost()
									.getNanoseconds())
									* 1.0f / (sporadic
									.getMinimumInterarrival()
									.getMilliseconds()
									* 1000 * 1000 + sporadic
									.getMinimumInterarrival().getNanoseconds()) * 1.0f);
				}
			} else {
				// Any release type that is neither periodic nor sporadic is cast to aperiodic
				// here.
				AperiodicParameters aperiodic = (AperiodicParameters) schedulable
						.getReleaseParameters();
				long p;
				long c = 0;
				if (aperiodic.getCost() != null) {
					c = aperiodic.getCost().getMilliseconds() * 1000 * 1000
							+ aperiodic.getCost().getNanoseconds();
				}
				// period comes from the processing group if there is one, else from the deadline
				if (schedulable.getProcessingGroupParameters() != null) {
					ProcessingGroupParameters pgp = schedulable
							.getProcessingGroupParameters();
					if (pgp.getPeriod() != null) {
						p = pgp.getPeriod().getMilliseconds() * 1000 * 1000
								+ pgp.getPeriod().getNanoseconds();
					} else {
						// With no group period the divisor is 1, so the cost in nanoseconds
						// becomes the load; a cost of 1 ms then adds 1,000,000.
						p = 1;
					}
				} else {
					if (aperiodic.getDeadline() != null) {
						p = aperiodic.getDeadline().getMilliseconds() * 1000
								* 1000 + aperiodic.getDeadline().getNanoseconds();
					} else {
						p = 1;
					}
				}
				// The two 0.1f factors cancel, so the result is c / p in float. For example, c =
				// 500,000 and p = 1,000,000 give 0.5.
				load = load + (c * 0.1f / (p * 0.1f));
			}
		}
		return load;
	}

	private float getLoad() {
		float load = 0;
		for (Iterator i = feasibilitySet.iterator(); i.hasNext();) {
			load = load + this.getSchedulableLoad((Schedulable) i.next());
		}
		return load;
	}

	/**
	 * A total of exactly 1.0 still counts as feasible.
	 */
	public synchronized boolean isFeasible() {
		if (getLoad() <= 1.0f) {
			return true;
		} else {
			return false;
		}

	}

	public static PriorityScheduler instance() {
		if (defaultScheduler == null) {
			defaultScheduler = new PriorityScheduler();
		}
		return defaultScheduler;
	}

	/**
	 * The schedulable stays in the set even when the returned test fails, so the caller must
	 * remove it if that is not wanted.
	 */
	protected boolean addToFeasibility(Schedulable schedulable) {
		synchronized (this) {
			if (feasibilitySet == null) {
				feasibilitySet = new HashSet();
			}
			if (!feasibilitySet.contains(schedulable)) {
				feasibilitySet.add(schedulable);
			}
			return this.isFeasible();
		}
	}


    boolean inFeasibility(Schedulable t) {
        return feasibilitySet.contains(t);
    }
    
    

    /**
     * Returns the test for the members that remain after the removal.
     */
    protected boolean  removeFromFeasibility(Schedulable t) {
        synchronized(this) {
            if (feasibilitySet != null){
            	feasibilitySet.remove(t);
            }
            
            return isFeasible();
        }
    }
    
	/**
	 * Passes the current group back in, so the group is left as it is.
	 */
	public boolean setIfFeasible(Schedulable schedulable,
			ReleaseParameters release, MemoryParameters memory) {
		return setIfFeasible(schedulable, release, memory, schedulable.getProcessingGroupParameters());
	}

	/**
	 * Each null argument leaves that parameter unchanged. For example, a total of 0.9 with this
	 * schedulable's old load at 0.3 and its new load at 0.5 gives 0.9 + 0.5 - 0.3 = 1.1, so the
	 * old parameters are restored and false is returned.
	 */
	public boolean setIfFeasible(Schedulable schedulable,
			ReleaseParameters release, MemoryParameters memory,
			ProcessingGroupParameters group) {
		ReleaseParameters r = schedulable.getReleaseParameters();
		MemoryParameters m = schedulable.getMemoryParameters();
		ProcessingGroupParameters g = schedulable
				.getProcessingGroupParameters();
		float oldLoad;

		System.out.println("       PriorityScheduler. setIfFeasbile");
		// A schedulable outside the set has no load in it to take out, and is not put back.
		boolean held = inFeasibility(schedulable);
		// Computed before any lock is taken, from the parameters that are in place at that moment.
		oldLoad = held ? this.getSchedulableLoad(schedulable) : 0;
		// Locks are taken in this order: first the Scheduler class, then this instance.
		synchronized (Scheduler.class) {

			synchronized (this) {

				float load = this.getLoad();

				// The schedulable is taken out of the set before its parameters change, and put
				// back if the change is taken or if it was there before.
				this.removeFromFeasibility(schedulable);
				if (release != null) {
					schedulable.setReleaseParameters(release);
				}
				if (memory != null) {
					schedulable.setMemoryParameters(memory);
				}
				if (group != null) {
					schedulable.setProcessingGroupParameters(group);
				}

				// The new total is the load read before the change, minus this schedulable's
				// contribution under its old parameters (oldLoad), plus its contribution
				// under the new ones.
				if ((load + this.getSchedulableLoad(schedulable) - oldLoad) <= 1.0f) {
					this.addToFeasibility(schedulable);
					return true;
				} else {
					// not feasible: restore the previous parameters
					schedulable.setReleaseParameters(r);
					schedulable.setMemoryParameters(m);
					schedulable.setProcessingGroupParameters(g);

					if (held)
						this.addToFeasibility(schedulable);
				}
			}
			return false;
		}
	}
	
	 /**
	  * Threads are started as they are. Any other schedulable is wrapped in a new RealtimeThread
	  * that gets its parameters, and that thread joins the feasibility set of the schedulable's
	  * own scheduler before it starts. The result of that feasibility check is ignored.
	  */
	 public void fireSchedulable(Schedulable schedulable) {
	  if (schedulable instanceof NoHeapRealtimeThread)
	                ((NoHeapRealtimeThread)schedulable).start();
	         else if (schedulable instanceof RealtimeThread)
	                ((RealtimeThread)schedulable).start();
	         else {
	                RealtimeThread t = new RealtimeThread(schedulable.getSchedulingParameters(),
	                                                       schedulable.getReleaseParameters(),
	                                                       schedulable.getMemoryParameters(),
	                                                       null, 
	                                                       schedulable.getProcessingGroupParameters(),
	                                                       schedulable);
	                (schedulable.getScheduler()).addToFeasibility(t);
	                t.start();
	   }
	   return ;
	    
	 }

	public int getMaxPriority() {
		return MAX_PRIORITY;
	}

	/**
	 * Threads that are Schedulable and in the set get 265; all others get the java.lang.Thread
	 * maximum.
	 */
	public static int getMaxPriority(Thread thread) {
		if (thread instanceof Schedulable) {
			if (feasibilitySet.contains(thread)) {
				return MAX_PRIORITY;
			} else {
				return Thread.MAX_PRIORITY;
			}
		} else {
			return Thread.MAX_PRIORITY;
		}
	}

	public int getMinPriority() {
		return MIN_PRIORITY;
	}

	public static int getMinPriority(Thread thread) {

		if (thread instanceof Schedulable) {
			if (feasibilitySet.contains(thread)) {
				return MIN_PRIORITY;
			} else {
				return Thread.MIN_PRIORITY;
			}
		} else {
			return Thread.MIN_PRIORITY;
		}
	}

	public int getNormPriority() {
		// Puts normal priority a third of the way up the range: (265 - 11) / 3 + 11 = 84 + 11 =
		// 95, where the integer division drops the fraction.
		return (this.getMaxPriority() - this.getMinPriority()) / 3
				+ this.getMinPriority();
	}

	public static int getNormPriority(Thread thread) {
		if (thread instanceof Schedulable) {
			if (feasibilitySet.contains(thread)) {
				return (MAX_PRIORITY - MIN_PRIORITY) / 3 + MIN_PRIORITY;
			} else {
				return Thread.NORM_PRIORITY;
			}
		} else {
			return Thread.NORM_PRIORITY;
		}
	}

	public String getPolicyName() {
		// Builds a new String on each call.
		return new String("Fixed Priority");
	}

}
