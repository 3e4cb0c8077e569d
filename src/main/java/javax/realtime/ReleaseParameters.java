/*
 * Base of the release parameter types. It keeps cost, deadline and the two handlers in protected
 * fields that subclass constructors or the setters fill. It also keeps the schedulables bound to
 * it. The protected constructor leaves every field null.
 */
package javax.realtime;

import java.util.Vector;

public class ReleaseParameters {
    protected RelativeTime cost;
    protected RelativeTime deadline;
    protected AsyncEventHandler overrunHandler;
    protected AsyncEventHandler missHandler;
    /**
     * The schedulables bound to these parameters.
     */
    Vector schedSet = new Vector();

    protected ReleaseParameters() {
    }

    public RelativeTime getCost() {
	return cost;
    }

    public void setCost(RelativeTime cost) {
	this.cost = cost;
    }

    public RelativeTime getDeadline() {
	return deadline;
    }

    public void setDeadline(RelativeTime deadline) {
	this.deadline = deadline;
    }

    public AsyncEventHandler getDeadlineMissHandler() {
	return missHandler;
    }

    void bind(Schedulable schedulable) {
	if (! schedSet.contains(schedulable))
	    schedSet.addElement(schedulable);
    }

    /**
     * Unbinding a schedulable that was never bound changes nothing, since Vector.remove just
     * returns false.
     */
    void unbind(Schedulable schedulable) {
	schedSet.remove(schedulable);
    }
}
