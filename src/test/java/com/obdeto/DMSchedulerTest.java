package com.obdeto;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.realtime.AsyncEventHandler;
import javax.realtime.PeriodicParameters;
import javax.realtime.PriorityParameters;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;
import javax.realtime.ReleaseParameters;

import org.junit.Test;

public class DMSchedulerTest {
    private final DMScheduler scheduler = new DMScheduler();

    private static PeriodicParameters release(long deadline, long period) {
	return new PeriodicParameters(null, new RelativeTime(period, 0), new RelativeTime(5, 0),
				      new RelativeTime(deadline, 0), null, null);
    }

    private RealtimeThread thread(long deadline, long period) {
	RealtimeThread t = new RealtimeThread(null, release(deadline, period), null, null, null, null);
	t.setScheduler(scheduler);
	return t;
    }

    private static int priority(RealtimeThread t) {
	return ((PriorityParameters) t.getSchedulingParameters()).getPriority();
    }

    @Test
    public void prioritiesFollowDeadlineOrderFrom11() {
	RealtimeThread late = thread(30, 100), early = thread(10, 100), middle = thread(20, 100);
	assertTrue(late.addToFeasibility());
	assertTrue(early.addToFeasibility());
	assertTrue(middle.addToFeasibility());
	assertEquals(11, priority(early));
	assertEquals(12, priority(middle));
	assertEquals(13, priority(late));
    }

    @Test
    public void aDeadlineLongerThanItsPeriodIsRefused() {
	RealtimeThread bad = thread(200, 100);
	assertFalse(bad.addToFeasibility());
	assertFalse(scheduler.isFeasible());
	assertTrue(bad.removeFromFeasibility());
	assertTrue(scheduler.isFeasible());
    }

    @Test
    public void changesGoThroughChangeIfFeasible() {
	RealtimeThread t = thread(10, 100);
	assertTrue(t.addToFeasibility());
	ReleaseParameters before = t.getReleaseParameters();
	assertFalse(t.setReleaseParametersIfFeasible(release(200, 100)));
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
	assertFalse(handler.setReleaseParametersIfFeasible(release(200, 100)));
	scheduler.fireSchedulable(handler);
	assertTrue(ran.await(2, TimeUnit.SECONDS));
    }
}
