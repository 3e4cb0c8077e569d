/*
 * JUnit tests of DMScheduler, reached through RealtimeThreads and one handler set to use it. The
 * assertions fix its rules. Shorter deadlines get higher priorities, counting down from 266. A
 * deadline past its period, or a cost past its deadline, is refused and makes the set infeasible
 * until removed. Changes made through setReleaseParametersIfFeasible keep the old parameters when
 * refused. A refused schedulable enters once room is freed.
 */
package com.obdeto;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.realtime.AsyncEventHandler;
import javax.realtime.PeriodicParameters;
import javax.realtime.PriorityParameters;
import javax.realtime.ProcessingGroupParameters;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;
import javax.realtime.ReleaseParameters;

import org.junit.Test;

public class DMSchedulerTest {
    private final DMScheduler scheduler = new DMScheduler();

    private static PeriodicParameters release(long deadline, long period) {
	// Every helper release has no start and a 5 ms cost; only the deadline and period vary.
	return new PeriodicParameters(null, new RelativeTime(period, 0), new RelativeTime(5, 0),
				      new RelativeTime(deadline, 0), null, null);
    }

    private RealtimeThread thread(long deadline, long period) {
	return thread(release(deadline, period), null);
    }

    private RealtimeThread thread(ReleaseParameters release, ProcessingGroupParameters group) {
	// The arguments are scheduling, release, memory, area, group and logic. Scheduling is null, so
	// priority(t) reads only what the scheduler assigns.
	RealtimeThread t = new RealtimeThread(null, release, null, null, group, null);
	// The scheduler is set before any feasibility call, so those calls reach this test's
	// DMScheduler.
	t.setScheduler(scheduler);
	return t;
    }

    private static int priority(RealtimeThread t) {
	return ((PriorityParameters) t.getSchedulingParameters()).getPriority();
    }

    @Test
    public void shorterDeadlinesTakeHigherPrioritiesFrom266() {
	RealtimeThread late = thread(30, 100), early = thread(10, 100), middle = thread(20, 100);
	assertTrue(late.addToFeasibility());
	assertTrue(early.addToFeasibility());
	assertTrue(middle.addToFeasibility());
	// Priority follows the deadline, not the order of adding: 10 ms gets 266, 20 ms gets 265 and
	// 30 ms gets 264, though the 30 ms thread came first.
	assertEquals(266, priority(early));
	assertEquals(265, priority(middle));
	assertEquals(264, priority(late));
    }

    @Test
    public void aDeadlineLongerThanItsPeriodIsRefused() {
	RealtimeThread bad = thread(200, 100);
	// A 200 ms deadline exceeds the 100 ms period. It is refused, and the whole scheduler reports
	// infeasible until that thread is removed.
	assertFalse(bad.addToFeasibility());
	assertFalse(scheduler.isFeasible());
	assertTrue(bad.removeFromFeasibility());
	assertTrue(scheduler.isFeasible());
	RealtimeThread overrun = thread(new PeriodicParameters(null, new RelativeTime(100, 0), new RelativeTime(50, 0),
							       new RelativeTime(10, 0), null, null), null);
	// A 50 ms cost against a 10 ms deadline is refused on its own, though the 100 ms period is
	// fine.
	assertFalse("a cost past its deadline", overrun.addToFeasibility());
    }

    @Test
    public void changesGoThroughChangeIfFeasible() {
	RealtimeThread t = thread(10, 100);
	assertTrue(t.addToFeasibility());
	ReleaseParameters before = t.getReleaseParameters();
	assertFalse(t.setReleaseParametersIfFeasible(release(200, 100)));
	// A refused change leaves the very same parameters object in place, checked by identity.
	assertSame(before, t.getReleaseParameters());
	ReleaseParameters after = release(50, 100);
	assertTrue(t.setReleaseParametersIfFeasible(after));
	assertSame(after, t.getReleaseParameters());
    }

    @Test
    public void fireSchedulableRunsAHandlerOnARealtimeThread() throws Exception {
	final CountDownLatch ran = new CountDownLatch(1);
	AsyncEventHandler handler = new AsyncEventHandler() {
	    public void handleAsyncEvent() {
		if (Thread.currentThread() instanceof RealtimeThread)
		    ran.countDown();
	    }
	};
	handler.setScheduler(scheduler);
	// The parameters are refused, yet fireSchedulable must still run the handler. The latch only
	// counts down on a RealtimeThread.
	assertFalse(handler.setReleaseParametersIfFeasible(release(200, 100)));
	scheduler.fireSchedulable(handler);
	assertTrue(ran.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void equalDeadlinesEachKeepTheirEntry() {
	RealtimeThread late = thread(40, 100), early = thread(15, 100), middle = thread(25, 100);
	assertTrue(late.addToFeasibility());
	assertTrue(early.addToFeasibility());
	assertTrue(middle.addToFeasibility());
	// The latest deadline sits at 264 before the twin is added and at 263 after.
	assertEquals(264, priority(late));
	RealtimeThread twin = thread(25, 100);
	assertTrue(twin.addToFeasibility());
	assertEquals(266, priority(early));
	// The two 25 ms deadlines take 265 and 264 in either order, so only their sum is checked.
	assertEquals(265 + 264, priority(middle) + priority(twin));
	assertEquals(263, priority(late));
    }

    @Test
    public void queuedSchedulablesTakeTheFreedRoom() {
	RealtimeThread h = thread(new PeriodicParameters(null, new RelativeTime(100, 0), new RelativeTime(10, 0),
							 new RelativeTime(20, 0), null, null), null);
	RealtimeThread x = thread(200, 100);
	RealtimeThread y = thread(new PeriodicParameters(null, new RelativeTime(100, 0), new RelativeTime(10, 0),
							 new RelativeTime(50, 0), null, null), null);
	assertTrue(h.addToFeasibility());
	assertFalse(x.addToFeasibility());
	// y is refused too while x keeps the set infeasible.
	assertFalse(y.addToFeasibility());
	assertTrue(x.removeFromFeasibility());
	// Removing x lets y in: h, with deadline 20, keeps 266, and y, with deadline 50, gets 265.
	assertEquals(266, priority(h));
	assertEquals(265, priority(y));
    }

    @Test
    public void aChangeReplacesTheOldEntry() {
	RealtimeThread t = thread(10, 100);
	assertTrue(t.addToFeasibility());
	// t's deadline goes from 10 to 50. Adding u at 20 then puts u at 266 and t at 265, so the 10
	// ms entry was replaced rather than kept.
	assertTrue(t.setReleaseParametersIfFeasible(release(50, 100)));
	assertEquals(266, priority(t));
	RealtimeThread u = thread(20, 100);
	assertTrue(u.addToFeasibility());
	assertEquals(266, priority(u));
	assertEquals(265, priority(t));
    }

    @Test
    public void relativeStartsAreAdded() {
	// The starts are RelativeTime zero, not null. Both are accepted, and the group's 20 ms
	// deadline ranks above the periodic 30 ms.
	RealtimeThread periodic = thread(new PeriodicParameters(new RelativeTime(0, 0), new RelativeTime(100, 0),
								new RelativeTime(5, 0), new RelativeTime(30, 0), null, null), null);
	RealtimeThread grouped = thread(null, new ProcessingGroupParameters(new RelativeTime(0, 0),
		new RelativeTime(100, 0), new RelativeTime(5, 0), new RelativeTime(20, 0), null, null));
	assertTrue(periodic.addToFeasibility());
	assertTrue(grouped.addToFeasibility());
	assertEquals(266, priority(grouped));
	assertEquals(265, priority(periodic));
    }

    @Test
    public void moreSchedulablesThanTheBandShareItsNumbers() {
	RealtimeThread[] threads = new RealtimeThread[257];
	for (int i = 0; i < threads.length; i++) {
	    // 257 threads with deadlines of 500 to 756 ms and a cost of 0.1 ms each. That is one more
	    // than the 256 numbers from 266 down to 11.
	    threads[i] = thread(new PeriodicParameters(null, new RelativeTime(1000, 0), new RelativeTime(0, 100000),
						       new RelativeTime(500 + i, 0), null, null), null);
	    assertTrue(threads[i].addToFeasibility());
	}
	int last = 266;
	for (RealtimeThread t : threads) {
	    // Deadlines grow along the array, so priorities must never rise and none may fall below
	    // 11; equal neighbours are allowed.
	    assertTrue(priority(t) <= last && priority(t) >= 11);
	    last = priority(t);
	}
    }
}
