/*
 * Tests how RealtimeThread releases periodic and sporadic work. It covers the pacing of
 * waitForNextPeriod, false results after overruns, miss handlers that call schedulePeriodic to
 * resume a descheduled thread, deschedule and reschedule, minimum interarrival for sporadic
 * arrivals, start times in the future, and period changes checked for feasibility. Timing checks
 * use wall-clock milliseconds with some slack. A miss handler must exist before the thread it
 * reschedules, so it reaches the thread through a one-element array that is filled in afterwards.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PeriodicThreadTest {

    private static PeriodicParameters every50ms(AsyncEventHandler missHandler) {
	return periodic(null, 50, 50, missHandler);
    }

    private static PeriodicParameters periodic(HighResolutionTime start, long period, long deadline,
					       AsyncEventHandler missHandler) {
	// The cost is always 5 ms; the handler goes in the last position, with the argument before it
	// left null.
	return new PeriodicParameters(start, new RelativeTime(period, 0), new RelativeTime(5, 0),
				      new RelativeTime(deadline, 0), null, missHandler);
    }

    private static AsyncEventHandler reschedulingHandler(final AtomicInteger misses, final RealtimeThread[] thread) {
	return new AsyncEventHandler() {
	    public void handleAsyncEvent() {
		misses.incrementAndGet();
		// Without this call the thread would stay descheduled after a miss and never finish.
		thread[0].schedulePeriodic();
	    }
	};
    }

    private static void pause(long ms) {
	try {
	    Thread.sleep(ms);
	} catch (InterruptedException e) {
	    throw new AssertionError(e);
	}
    }

    @Test
    public void waitForNextPeriodKeepsThePeriod() throws Exception {
	final List<Boolean> results = new ArrayList<Boolean>();
	final long[] took = new long[1];
	RealtimeThread t = new RealtimeThread(null, every50ms(null), null, null, null, null) {
	    public void run() {
		long start = System.currentTimeMillis();
		for (int i = 0; i < 5; i++)
		    results.add(waitForNextPeriod());
		took[0] = System.currentTimeMillis() - start;
	    }
	};
	t.start();
	t.join(5000);
	assertEquals("[true, true, true, true, true]", results.toString());
	// The first release comes at once, and four more waits of 50 ms each need at least 200 ms.
	assertTrue("took " + took[0], took[0] >= 200);
    }

    @Test
    public void anOverrunWithoutAHandlerGivesFalse() throws Exception {
	final List<Boolean> results = new ArrayList<Boolean>();
	RealtimeThread t = new RealtimeThread(null, every50ms(null), null, null, null, null) {
	    public void run() {
		results.add(waitForNextPeriod());
		// Pausing 120 ms runs past the next two period boundaries, so the next two waits return
		// false; the fourth is back on schedule and returns true.
		pause(120);
		results.add(waitForNextPeriod());
		results.add(waitForNextPeriod());
		results.add(waitForNextPeriod());
	    }
	};
	t.start();
	t.join(5000);
	assertEquals("the two periods missed give false twice", "[true, false, false, true]", results.toString());
    }

    @Test
    public void theMissHandlerRunsAndReschedulesTheThread() throws Exception {
	final AtomicInteger misses = new AtomicInteger();
	final RealtimeThread[] thread = new RealtimeThread[1];
	final List<Boolean> results = new ArrayList<Boolean>();
	thread[0] = new RealtimeThread(null, every50ms(reschedulingHandler(misses, thread)), null, null, null, null) {
	    public void run() {
		results.add(waitForNextPeriod());
		pause(120);
		results.add(waitForNextPeriod());
	    }
	};
	thread[0].start();
	thread[0].join(5000);
	// The handler's schedulePeriodic let the thread finish instead of staying descheduled.
	assertFalse("the thread went on", thread[0].isAlive());
	assertTrue(misses.get() > 0);
	assertEquals("[true, false]", results.toString());
    }

    @Test
    public void descheduledThreadWaitsForSchedulePeriodic() throws Exception {
	final AtomicInteger periods = new AtomicInteger();
	RealtimeThread t = new RealtimeThread(null, every50ms(null), null, null, null, null) {
	    public void run() {
		// The non-short-circuit | still calls waitForNextPeriod every time but ignores its result,
		// so only the limit of 1000 ends the loop; setDaemon keeps the thread from holding the JVM
		// open.
		while (periods.get() < 1000 && waitForNextPeriod() | true)
		    periods.incrementAndGet();
	    }
	};
	t.setDaemon(true);
	t.start();
	pause(150);
	t.deschedulePeriodic();
	// The 120 ms lets any period already under way finish; after that the count must stay fixed
	// for 200 ms while descheduled, then grow again once rescheduled.
	pause(120);
	int held = periods.get();
	pause(200);
	assertEquals(held, periods.get());
	t.schedulePeriodic();
	pause(200);
	assertTrue(periods.get() > held);
    }

    @Test(expected = IllegalThreadStateException.class)
    public void onlyPeriodicThreadsWaitForPeriods() {
	// A thread with no release parameters is refused with IllegalThreadStateException.
	new RealtimeThread().waitForNextPeriod();
    }

    @Test
    public void sporadicArrivals() throws Exception {
	final long[] returned = new long[3];
	// Minimum interarrival is 100 ms and cost is 5 ms.
	RealtimeThread t = new RealtimeThread(null, new SporadicParameters(new RelativeTime(100, 0),
		new RelativeTime(5, 0), null, null, null), null, null, null, null) {
	    public void run() {
		for (int i = 0; i < 3; i++) {
		    waitForArrival();
		    returned[i] = System.currentTimeMillis();
		}
	    }
	};
	// The arrival before start is kept, so the first wait returns; the two close arrivals later
	// must release the third wait at least 100 ms after the second.
	t.notifyArrival();
	t.start();
	pause(150);
	t.notifyArrival();
	t.notifyArrival();
	t.join(5000);
	assertFalse(t.isAlive());
	assertTrue(returned[2] - returned[1] >= 100);
    }

    @Test
    public void theFirstReleaseIsAtAStartAheadOfNow() throws Exception {
	long made = System.currentTimeMillis();
	// An absolute time 400 ms ahead and a relative 400 ms offset must each delay the first
	// release; the 20 ms slack covers the gap between made and started.
	for (HighResolutionTime start : new HighResolutionTime[] { new AbsoluteTime(made + 400, 0), new RelativeTime(400, 0) }) {
	    final long[] released = new long[1];
	    RealtimeThread t = new RealtimeThread(null, periodic(start, 100, 100, null), null, null, null, null) {
		public void run() {
		    waitForNextPeriod();
		    released[0] = System.currentTimeMillis();
		}
	    };
	    long started = System.currentTimeMillis();
	    t.start();
	    t.join(5000);
	    assertTrue("released after " + (released[0] - started), released[0] - started >= 380);
	}

	final AtomicInteger misses = new AtomicInteger();
	final RealtimeThread[] thread = new RealtimeThread[1];
	final List<Boolean> results = new ArrayList<Boolean>();
	final long[] released = new long[1];
	// First release is 350 ms ahead, with period 300 and deadline 100. The release may come no
	// more than 20 ms early, and with deadlines counted from that start there are no misses and
	// all three waits return true.
	final long start = System.currentTimeMillis() + 350;
	thread[0] = new RealtimeThread(null, periodic(new AbsoluteTime(start, 0), 300, 100, reschedulingHandler(misses, thread)),
				       null, null, null, null) {
	    public void run() {
		for (int i = 0; i < 3; i++) {
		    results.add(waitForNextPeriod());
		    if (i == 0)
			released[0] = System.currentTimeMillis();
		    pause(5);
		}
	    }
	};
	thread[0].start();
	thread[0].join(5000);
	assertTrue("released " + (start - released[0]) + " ms early", released[0] >= start - 20);
	assertEquals("[true, true, true]", results.toString());
	assertEquals(0, misses.get());
    }

    @Test
    public void theMissHandlerRunsOnlyForMissesOfALiveThread() throws Exception {
	final AtomicInteger misses = new AtomicInteger();
	final RealtimeThread[] thread = new RealtimeThread[1];
	final List<Boolean> results = new ArrayList<Boolean>();
	// Period 200 with deadline 80; the second start is refused and quietly ignored. The 700 ms
	// pause afterwards shows the handler does not fire once the thread has ended.
	thread[0] = new RealtimeThread(null, periodic(null, 200, 80, reschedulingHandler(misses, thread)), null, null, null, null) {
	    public void run() {
		for (int i = 0; i < 3; i++)
		    results.add(waitForNextPeriod());
	    }
	};
	thread[0].start();
	try {
	    thread[0].start();
	} catch (IllegalThreadStateException refused) {
	}
	thread[0].join(5000);
	assertEquals("[true, true, true]", results.toString());
	assertEquals("runs while the thread kept its deadlines", 0, misses.get());
	pause(700);
	assertEquals("runs after the thread ended", 0, misses.get());
    }

    @Test
    public void anOverrunOfOneDeadlineIsOneMiss() throws Exception {
	final AtomicInteger misses = new AtomicInteger();
	final RealtimeThread[] thread = new RealtimeThread[1];
	final List<Boolean> results = new ArrayList<Boolean>();
	final long[] took = new long[1];
	thread[0] = new RealtimeThread(null, periodic(null, 300, 100, reschedulingHandler(misses, thread)), null, null, null, null) {
	    public void run() {
		results.add(waitForNextPeriod());
		long released = System.currentTimeMillis();
		// 220 ms passes the 100 ms deadline but not the 300 ms period. That is one miss, and false
		// comes near the next release, so the check allows 270 to 450 ms.
		pause(220);
		results.add(waitForNextPeriod());
		took[0] = System.currentTimeMillis() - released;
	    }
	};
	thread[0].start();
	thread[0].join(5000);
	assertEquals("[true, false]", results.toString());
	assertEquals(1, misses.get());
	assertTrue("false came " + took[0] + " ms after the release", took[0] >= 270 && took[0] < 450);
    }

    @Test
    public void aFeasibleChangeOfPeriodKeepsTheReleasesOnTime() throws Exception {
	final PeriodicParameters release = new PeriodicParameters(null, new RelativeTime(200, 0), new RelativeTime(20, 0), null, null, null);
	final CountDownLatch releasedOnce = new CountDownLatch(1);
	final List<Boolean> results = new ArrayList<Boolean>();
	RealtimeThread t = new RealtimeThread(null, release, null, null, null, null) {
	    public void run() {
		waitForNextPeriod();
		releasedOnce.countDown();
		for (int i = 0; i < 4; i++)
		    results.add(waitForNextPeriod());
	    }
	};
	// The thread joins the feasibility set before it starts, and the finally removes it so its
	// load does not stay there.
	assertTrue(t.addIfFeasible());
	try {
	    t.start();
	    releasedOnce.await();
	    pause(30);
	    // Period 50, cost 20, deadline 50 is a load of 0.4; this is accepted while the thread
	    // runs, and the next four waits stay on time.
	    assertTrue(release.setIfFeasible(new RelativeTime(50, 0), new RelativeTime(20, 0), new RelativeTime(50, 0)));
	    t.join(5000);
	    assertEquals("[true, true, true, true]", results.toString());
	} finally {
	    t.removeFromFeasibility();
	}
    }
}
