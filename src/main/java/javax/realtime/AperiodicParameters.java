/*
 * Release parameters with no period; the constructor only fills the four inherited fields.
 */
package javax.realtime;

public class AperiodicParameters extends ReleaseParameters {

    public AperiodicParameters(RelativeTime cost, RelativeTime deadline,
			       AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {
	this.cost = cost;
	this.deadline = deadline;
	this.overrunHandler = overrunHandler;
	this.missHandler = missHandler;
    }
}
