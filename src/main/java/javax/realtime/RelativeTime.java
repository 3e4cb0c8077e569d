package javax.realtime;

/**
 * A span of time.
 */
public class RelativeTime extends HighResolutionTime {

    public RelativeTime() {
	this(0, 0);
    }

    public RelativeTime(long millis, int nanos) {
	super(millis, nanos);
    }

    public RelativeTime(RelativeTime time) {
	this(time.milliseconds, time.nanoseconds);
    }

    /**
     * The clock's current time plus this span.
     */
    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
	if (clock == null)
	    clock = Clock.getRealtimeClock();
	AbsoluteTime now = clock.getTime();
	if (dest == null)
	    dest = new AbsoluteTime();
	dest.set(now.milliseconds + milliseconds, now.nanoseconds + nanoseconds);
	return dest;
    }

    public RelativeTime relative(Clock clock) {
	return new RelativeTime(this);
    }

    /**
     * The interval between two arrivals: this span, copied into dest when one is given.
     */
    public RelativeTime getInterarrivalTime(RelativeTime dest) {
	if (dest == null)
	    return new RelativeTime(this);
	dest.set(this);
	return dest;
    }
}
