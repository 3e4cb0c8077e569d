/*
 * Checks the time value classes: that nanoseconds are folded into milliseconds on construction,
 * that absolute times add, subtract and compare correctly, that a relative time converts to an
 * absolute one on the realtime clock, and that a rational time splits its interval evenly across
 * its occurrences.
 */
package javax.realtime;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeTest {

    @Test
    public void nanosecondsAreNormalised() {
	// 2500000 ns carries 2 ms, so 1 ms becomes 3 ms with 500000 ns left over.
	RelativeTime t = new RelativeTime(1, 2500000);
	assertEquals(3, t.getMilliseconds());
	assertEquals(500000, t.getNanoseconds());
	// A negative nanosecond part borrows: 1 ms − 1 ns is 0 ms plus 999999 ns.
	t = new RelativeTime(1, -1);
	assertEquals(0, t.getMilliseconds());
	assertEquals(999999, t.getNanoseconds());
	// The result's sign follows the total: −1 ms + 0.5 ms gives 0 ms with −500000 ns, not −1 ms
	// with +500000 ns.
	t = new RelativeTime(-1, 500000);
	assertEquals(0, t.getMilliseconds());
	assertEquals(-500000, t.getNanoseconds());
    }

    @Test
    public void absoluteArithmeticAndOrder() {
	AbsoluteTime a = new AbsoluteTime(1000, 900000);
	// 900000 + 200000 ns carries one millisecond, giving 1001 ms and 100000 ns.
	AbsoluteTime b = a.add(new RelativeTime(0, 200000));
	assertEquals(1001, b.getMilliseconds());
	assertEquals(100000, b.getNanoseconds());
	assertEquals(1000, a.getMilliseconds());
	RelativeTime d = b.subtract(a);
	assertEquals(0, d.getMilliseconds());
	assertEquals(200000, d.getNanoseconds());
	assertTrue(a.compareTo(b) < 0);
	assertTrue(b.compareTo(a) > 0);
	assertEquals(0, a.compareTo(new AbsoluteTime(1000, 900000)));
	// The two-long add changes a in place, unlike add(RelativeTime), which leaves a unchanged as
	// the earlier check shows.
	a.add(5, 0);
	assertEquals(1005, a.getMilliseconds());
    }

    @Test
    public void relativeBecomesAbsoluteOnTheRealtimeClock() {
	long before = System.currentTimeMillis();
	// With a null clock, the conversion is taken against the current wall-clock time, so the
	// result must lie between before and after, each plus 1000.
	AbsoluteTime at = new RelativeTime(1000, 0).absolute(null, null);
	long after = System.currentTimeMillis();
	assertTrue(at.getMilliseconds() >= before + 1000 && at.getMilliseconds() <= after + 1000);
	RelativeTime left = at.relative(Clock.getRealtimeClock());
	assertTrue(left.getMilliseconds() > 900 && left.getMilliseconds() <= 1000);
    }

    @Test
    public void rationalTimeSplitsItsInterval() {
	RationalTime r = new RationalTime(4, 1000, 0);
	// 4 occurrences in 1000 ms give a 250 ms interarrival time.
	assertEquals(250, r.getInterarrivalTime(null).getMilliseconds());
	AbsoluteTime t = new AbsoluteTime(0, 0);
	r.addInterarrivalTo(t);
	assertEquals(250, t.getMilliseconds());
	try {
	    new RationalTime(4, 0, 0);
	    fail("a zero interval was accepted");
	} catch (IllegalArgumentException expected) {
	}
    }
}
