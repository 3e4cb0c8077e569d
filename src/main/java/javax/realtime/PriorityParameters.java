package javax.realtime;

import java.util.Vector;

public class PriorityParameters extends SchedulingParameters
{
    int priority;
    private Vector schedSet = new Vector();


    /** base, initial constructor; assigns priority */
    public PriorityParameters(int priority)
    {
	this.priority = priority;
    }

    public int getPriority() {
	return priority;
    }

    /**
     * package private method to add a schedulable to the parameter set of
     *  schedulables with which it's associated
     */
    void bind(Schedulable schedulable) {
	// Duplicates are skipped so each schedulable is updated once per change.
	if (! schedSet.contains(schedulable))
	    schedSet.addElement(schedulable);
    }

    /**
     * package private method to remove a schedulable from the parameter set of
     *  schedulables with which it's associated
     */
    void unbind(Schedulable schedulable) {
        if (schedSet.contains(schedulable))
	    schedSet.remove(schedulable);
    }

    /**
     * Checks to see if a priority is valid for a set of schedulables.
     */
    private boolean validRange(int priority) {
	// An empty set accepts any priority. A scheduler that is not a PriorityScheduler, or any
	// exception, counts as out of range.
	for (int i = 0; i < schedSet.size(); i ++) {
	    Schedulable schedulable = (Schedulable) schedSet.elementAt(i);
	    try {
		PriorityScheduler scheduler = 
		    (PriorityScheduler)schedulable.getScheduler();
		if ((priority < scheduler.getMinPriority()) ||
		    (priority > scheduler.getMaxPriority()))
		    return false;
	    }
	    catch (Exception e) {
		return false;
	    }
	}
	return true;
    }

    public void setPriority(int priority) throws IllegalArgumentException {
	// Validates before assigning, so a rejected value leaves the priority unchanged. It then hands
	// these parameters back to every bound schedulable.
	if (! validRange(priority)) 
	    throw new IllegalArgumentException("Priority out of range");
	this.priority = priority;
	for (int i = 0; i < schedSet.size(); i ++) {
	    Schedulable schedulable = (Schedulable) schedSet.elementAt(i);
	    schedulable.setSchedulingParameters(this);
	}
    }

    public String toString() {
	return Integer.toString(priority);
    }
}
