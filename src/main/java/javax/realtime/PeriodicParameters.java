/*
 * Release parameters for work repeated at a fixed period, adding a start time and a period to the
 * inherited cost, deadline and handlers. setIfFeasible applies the new values, then asks every
 * schedulable in schedSet to accept them, and on the first refusal rolls them back.
 */
package javax.realtime;

public class PeriodicParameters extends ReleaseParameters
{
    protected HighResolutionTime start;
    protected RelativeTime       period;

    public PeriodicParameters(
                HighResolutionTime start, 
                RelativeTime period, 
                RelativeTime cost, 
                RelativeTime deadline, 
                AsyncEventHandler overrunHandler, 
                AsyncEventHandler missHandler)
    {
	// A null start becomes AbsoluteTime(0, 0), the same rule that setStart applies.
	if (start == null)
	    this.start = new AbsoluteTime(0l, 0);
	else
	    this.start = start;
        this.period = period;
        this.cost = cost;
	// A null deadline falls back to the period, so the deadline is the very same period object.
	if (deadline == null)
	    this.deadline = period;
	else
	    this.deadline = deadline;
        this.overrunHandler = overrunHandler;
        this.missHandler = missHandler;
    }

    public boolean setIfFeasible(RelativeTime period,
				 RelativeTime cost,
				 RelativeTime deadline)
    {
	boolean retval = true;
	RelativeTime oldPeriod = getPeriod();
	RelativeTime oldCost   = getCost();
	RelativeTime oldDeadline = getDeadline();
	// The new values are stored before the check because each schedulable is handed this object
	// itself, not separate values.
	setPeriod(period);
	setCost(cost);
	setDeadline(deadline);


        // Locks the Scheduler class object, so this change is serialized with other code locking
        // that class.
        synchronized (Scheduler.class) {
            for (int i = 0; i < schedSet.size(); i ++) {
                Schedulable s = (Schedulable) schedSet.elementAt(i);
                // Example: with schedulables A, B and C, where B refuses at i = 1, the old values
                // are restored, A gets them again in the loop below, C is never asked, and false
                // is returned.
                if (! s.setReleaseParametersIfFeasible(this)) {
                    setPeriod(oldPeriod);
                    setCost(oldCost);
                    setDeadline(oldDeadline);
                    // restore the old parameters on the schedulables already updated
                    for (int j = i - 1; j >= 0; j --) {
                        s = (Schedulable) schedSet.elementAt(j);
                        s.setReleaseParametersIfFeasible(this);
                    }
                    retval = false;
                    break;
                }
            }
        }

        return retval;
    }

    public HighResolutionTime getStart() {
	return start;
    }
    public void setStart(HighResolutionTime start) {
	if (start == null)
	    this.start = new AbsoluteTime(0l, 0);
	else
	    this.start = start;
    }
    public RelativeTime getPeriod() {
	return period;
    }
    public void setPeriod(RelativeTime period) {
	this.period = period;
    }
}
