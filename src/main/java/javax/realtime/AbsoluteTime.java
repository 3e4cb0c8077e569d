/*
 * A point in time built on the normalised millisecond and nanosecond pair. Subtracting two points
 * gives a RelativeTime span, and adding a span gives a new point. Results go into a destination
 * the caller passes, or else into a new object. Only add(long, int) changes this object.
 */
package javax.realtime;

import java.util.Date;

/**
 * A point in time, in milliseconds and nanoseconds since the epoch.
 */
public class AbsoluteTime extends HighResolutionTime {

    public AbsoluteTime() {
	this(0, 0);
    }

    public AbsoluteTime(long millis, int nanos) {
	super(millis, nanos);
    }

    public AbsoluteTime(Date date) {
	this(date.getTime(), 0);
    }

    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
	if (dest == null)
	    return new AbsoluteTime(milliseconds, nanoseconds);
	dest.set(this);
	return dest;
    }

    /**
     * This time less the clock's current time.
     */
    public RelativeTime relative(Clock clock) {
	if (clock == null)
	    clock = Clock.getRealtimeClock();
	return subtract(clock.getTime());
    }

    public RelativeTime subtract(AbsoluteTime time) {
	return subtract(time, null);
    }

    public RelativeTime subtract(AbsoluteTime time, RelativeTime dest) {
	if (dest == null)
	    dest = new RelativeTime();
	// set normalises the result, so a negative nanosecond difference borrows a millisecond: (5 ms,
	// 100 ns) minus (2 ms, 300 ns) gives (3, -200), which is stored as (2 ms, 999800 ns).
	dest.set(milliseconds - time.milliseconds, nanoseconds - time.nanoseconds);
	return dest;
    }

    public AbsoluteTime add(RelativeTime time) {
	return new AbsoluteTime(milliseconds + time.milliseconds, nanoseconds + time.nanoseconds);
    }

    /**
     * Moves this time itself.
     */
    public AbsoluteTime add(long millis, int nanos) {
	set(milliseconds + millis, nanoseconds + nanos);
	return this;
    }
}
