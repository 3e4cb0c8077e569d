/*
 * Common base of absolute and relative times. The constructor and both set methods go through
 * normalise, so the fields stay normalised. compareTo orders by milliseconds, then by nanoseconds,
 * and the subclasses supply the clock conversions.
 */
package javax.realtime;

/**
 * A time in milliseconds and nanoseconds, kept normalised: |nanoseconds| < 1,000,000 and of the
 * same sign as milliseconds.
 */
public abstract class HighResolutionTime implements Comparable {
    long milliseconds;
    int nanoseconds;

    HighResolutionTime(long millis, int nanos) {
	normalise(millis, nanos);
    }

    private void normalise(long millis, int nanos) {
	// Integer division moves whole milliseconds out of nanos and keeps the sign of nanos:
	// 2,500,000 ns adds 2 ms and leaves 500,000 ns.
	millis += nanos / 1000000;
	nanos %= 1000000;
	// When the signs of the two parts disagree, one millisecond is borrowed or lent, so (1 ms, -1
	// ns) becomes (0 ms, 999,999 ns).
	if (millis > 0 && nanos < 0) {
	    millis--;
	    nanos += 1000000;
	} else if (millis < 0 && nanos > 0) {
	    millis++;
	    nanos -= 1000000;
	}
	milliseconds = millis;
	nanoseconds = nanos;
    }

    public final long getMilliseconds() {
	return milliseconds;
    }

    public final int getNanoseconds() {
	return nanoseconds;
    }

    public void set(long millis, int nanos) {
	normalise(millis, nanos);
    }

    public void set(HighResolutionTime time) {
	set(time.milliseconds, time.nanoseconds);
    }

    /**
     * A null clock means the realtime clock.
     */
    public abstract AbsoluteTime absolute(Clock clock, AbsoluteTime dest);

    public abstract RelativeTime relative(Clock clock);

    public int compareTo(Object other) {
	// A value that is not a HighResolutionTime throws ClassCastException.
	HighResolutionTime time = (HighResolutionTime) other;
	if (milliseconds != time.milliseconds)
	    return milliseconds < time.milliseconds ? -1 : 1;
	return Integer.compare(nanoseconds, time.nanoseconds);
    }

    public String toString() {
	return "(" + milliseconds + " ms, " + nanoseconds + " ns)";
    }
}
