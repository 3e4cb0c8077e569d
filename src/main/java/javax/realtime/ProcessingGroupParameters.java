/*
 * Holds a start, period, cost, deadline and overrun and miss handlers, all set once by the
 * constructor. It also keeps the set of schedulables that use this group, changed through the
 * package-private bind and unbind.
 */
package javax.realtime;

import java.util.Vector;

public class ProcessingGroupParameters {
    private HighResolutionTime start;
    private RelativeTime period, cost, deadline;
    private AsyncEventHandler overrunHandler, missHandler;
    private Vector schedSet = new Vector();

    public ProcessingGroupParameters(HighResolutionTime start, RelativeTime period, RelativeTime cost,
				     RelativeTime deadline, AsyncEventHandler overrunHandler,
				     AsyncEventHandler missHandler) {
	this.start = start;
	this.period = period;
	this.cost = cost;
	this.deadline = deadline;
	this.overrunHandler = overrunHandler;
	this.missHandler = missHandler;
    }

    public HighResolutionTime getStart() {
	return start;
    }

    public RelativeTime getPeriod() {
	return period;
    }

    public RelativeTime getCost() {
	return cost;
    }

    public RelativeTime getDeadline() {
	return deadline;
    }

    public AsyncEventHandler getDeadlineMissHandler() {
	return missHandler;
    }

    void bind(Schedulable schedulable) {
	// The contains check keeps the vector free of duplicates. Binding the same schedulable twice
	// leaves one entry, which one unbind removes.
	if (! schedSet.contains(schedulable))
	    schedSet.addElement(schedulable);
    }

    void unbind(Schedulable schedulable) {
	schedSet.remove(schedulable);
    }
}
