package javax.realtime;

public class SporadicParameters extends AperiodicParameters {
    private RelativeTime minInterarrival;

    /**
     * A null deadline takes the minimum interarrival, as a periodic one takes the period.
     */
    public SporadicParameters(RelativeTime minInterarrival, RelativeTime cost, RelativeTime deadline,
			      AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {
	super(cost, deadline == null ? minInterarrival : deadline, overrunHandler, missHandler);
	this.minInterarrival = minInterarrival;
    }

    public RelativeTime getMinimumInterarrival() {
	return minInterarrival;
    }
}
