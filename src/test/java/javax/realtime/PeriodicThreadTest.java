package javax.realtime;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PeriodicThreadTest {

    private static PeriodicParameters every50ms(AsyncEventHandler missHandler) {
	return new PeriodicParameters(null, new RelativeTime(50, 0), new RelativeTime(5, 0), null, null, missHandler);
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
	assertTrue("took " + took[0], took[0] >= 200);
    }

    @Test
    public void anOverrunWithoutAHandlerGivesFalse() throws Exception {
	final List<Boolean> results = new ArrayList<Boolean>();
	RealtimeThread t = new RealtimeThread(null, every50ms(null), null, null, null, null) {
	    public void run() {
		results.add(waitForNextPeriod());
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
	AsyncEventHandler handler = new AsyncEventHandler() {
	    public void handleAsyncEvent() {
		misses.incrementAndGet();
		thread[0].schedulePeriodic();
	    }
	};
	final List<Boolean> results = new ArrayList<Boolean>();
	thread[0] = new RealtimeThread(null, every50ms(handler), null, null, null, null) {
	    public void run() {
		results.add(waitForNextPeriod());
		pause(120);
		results.add(waitForNextPeriod());
	    }
	};
	thread[0].start();
	thread[0].join(5000);
	assertFalse("the thread went on", thread[0].isAlive());
	assertTrue(misses.get() > 0);
	assertEquals("[true, false]", results.toString());
    }

    @Test
    public void descheduledThreadWaitsForSchedulePeriodic() throws Exception {
	final AtomicInteger periods = new AtomicInteger();
	RealtimeThread t = new RealtimeThread(null, every50ms(null), null, null, null, null) {
	    public void run() {
		while (periods.get() < 1000 && waitForNextPeriod() | true)
		    periods.incrementAndGet();
	    }
	};
	t.setDaemon(true);
	t.start();
	pause(150);
	t.deschedulePeriodic();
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
	new RealtimeThread().waitForNextPeriod();
    }

    @Test
    public void sporadicArrivals() throws Exception {
	final long[] returned = new long[3];
	RealtimeThread t = new RealtimeThread(null, new SporadicParameters(new RelativeTime(100, 0),
		new RelativeTime(5, 0), null, null, null), null, null, null, null) {
	    public void run() {
		for (int i = 0; i < 3; i++) {
		    waitForArrival();
		    returned[i] = System.currentTimeMillis();
		}
	    }
	};
	t.notifyArrival();
	t.start();
	pause(150);
	t.notifyArrival();
	t.notifyArrival();
	t.join(5000);
	assertFalse(t.isAlive());
	assertTrue(returned[2] - returned[1] >= 100);
    }
}
