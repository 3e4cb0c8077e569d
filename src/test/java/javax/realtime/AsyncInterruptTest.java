/*
 * JUnit tests of asynchronous interruption through Timed and the generic exception, run inside
 * realtime threads. The logic helper wraps a Body and records interruptAction in a shared flag,
 * which tells interrupted runs from completed ones. A Timed must cut off busy loops and sleeps
 * near its budget. Its timer counts from each doInterruptible, not from construction, and logic
 * that ends in time is left alone afterwards. RealtimeThread.interrupt fires the generic
 * exception, but only once it is enabled.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class AsyncInterruptTest {
    private final AtomicBoolean interrupted = new AtomicBoolean();
    private final AtomicBoolean returned = new AtomicBoolean();

    interface Body {
	void run(AsynchronouslyInterruptedException aie) throws InterruptedException;
    }

    private Interruptible logic(final Body body) {
	return new Interruptible() {
	    public void run(AsynchronouslyInterruptedException aie) throws AsynchronouslyInterruptedException {
		try {
		    body.run(aie);
		} catch (AsynchronouslyInterruptedException e) {
		    // The asynchronous interrupt is passed on to doInterruptible; any other
		    // InterruptedException fails the test as an AssertionError.
		    throw e;
		} catch (InterruptedException e) {
		    throw new AssertionError(e);
		}
	    }

	    public void interruptAction(AsynchronouslyInterruptedException aie) {
		interrupted.set(true);
	    }
	};
    }

    private long timedFor(final Body body) throws Exception {
	final long[] took = new long[1];
	RealtimeThreadTest.runInRealtimeThread(() -> {
	    long start = System.currentTimeMillis();
	    // The 100 ms budget applies to this one doInterruptible, whose result is stored in
	    // returned.
	    returned.set(new Timed(new RelativeTime(100, 0)).doInterruptible(logic(body)));
	    took[0] = System.currentTimeMillis() - start;
	});
	return took[0];
    }

    @Test
    public void timedInterruptsABusyLoopAndASleep() throws Exception {
	long took = timedFor(aie -> {
	    long end = System.currentTimeMillis() + 2000;
	    while (System.currentTimeMillis() < end)
		;
	});
	// The bounds of 90 to 1000 ms are near the 100 ms budget and far below the 2000 ms the body
	// would take if not cut.
	assertTrue("took " + took, took >= 90 && took < 1000);
	assertTrue(interrupted.get() && returned.get());
	// Cleared so the sleep case has to set it again by itself.
	interrupted.set(false);
	took = timedFor(aie -> Thread.sleep(2000));
	assertTrue("took " + took, took >= 90 && took < 1000);
	assertTrue(interrupted.get() && returned.get());
    }

    private long busyUnder(Timed timed) {
	long start = System.currentTimeMillis();
	assertTrue(timed.doInterruptible(logic(aie -> {
	    long end = System.currentTimeMillis() + 3000;
	    while (System.currentTimeMillis() < end)
		;
	})));
	return System.currentTimeMillis() - start;
    }

    @Test
    public void aTimedInterruptsAfterItsTimerExpired() throws Exception {
	final long[] took = new long[2];
	RealtimeThreadTest.runInRealtimeThread(() -> {
	    try {
		Timed timed = new Timed(new RelativeTime(200, 0));
		// 20 ms of work under a 200 ms budget ends first, so interruptAction must not have run.
		assertTrue(timed.doInterruptible(logic(aie -> Thread.sleep(20))));
		assertFalse("logic that ended in time was interrupted", interrupted.get());
		// The first budget has long expired when the Timed is used again, which checks that the
		// timer restarts with each doInterruptible.
		Thread.sleep(500);
		took[0] = busyUnder(timed);
		Timed late = new Timed(new RelativeTime(200, 0));
		// The new Timed sits unused for 400 ms, and its budget must still count from the call.
		Thread.sleep(400);
		took[1] = busyUnder(late);
	    } catch (InterruptedException e) {
		throw new AssertionError(e);
	    }
	});
	for (long t : took)
	    assertTrue("took " + t, t >= 190 && t < 1000);
	assertTrue(interrupted.get());
    }

    @Test
    public void logicThatEndsInTimeIsLeftAlone() throws Exception {
	final boolean[] wentOn = new boolean[1];
	RealtimeThreadTest.runInRealtimeThread(() -> {
	    Timed timed = new Timed(new RelativeTime(100, 0));
	    assertTrue(timed.doInterruptible(logic(aie -> Thread.sleep(10))));
	    try {
		// An interrupt from the earlier Timed arriving now would end this sleep early and fail the
		// test.
		Thread.sleep(300);
		wentOn[0] = true;
	    } catch (InterruptedException e) {
		throw new AssertionError(e);
	    }
	});
	assertTrue(wentOn[0]);
	assertFalse(interrupted.get());
	// A new exception with no doInterruptible running has no target, so fire returns false.
	assertFalse(new AsynchronouslyInterruptedException().fire());
    }

    @Test
    public void interruptReachesTheGenericExceptionAndWaitsWhileDisabled() throws Exception {
	final AsynchronouslyInterruptedException generic = AsynchronouslyInterruptedException.getGeneric();
	final CountDownLatch inside = new CountDownLatch(1);
	final AtomicBoolean stillRunning = new AtomicBoolean();
	RealtimeThread t = new RealtimeThread(null, null, null, null, null, () -> generic.doInterruptible(logic(aie -> {
	    // Disabled first, so the interrupt sent once inside opens is held back.
	    aie.disable();
	    inside.countDown();
	    long end = System.currentTimeMillis() + 300;
	    while (System.currentTimeMillis() < end)
		;
	    stillRunning.set(true);
	    // Enabling delivers the held interrupt, which cuts the 2000 ms loop before stillRunning is
	    // set back to false.
	    aie.enable();
	    long stop = System.currentTimeMillis() + 2000;
	    while (System.currentTimeMillis() < stop)
		;
	    stillRunning.set(false);
	})));
	t.start();
	assertTrue(inside.await(2, TimeUnit.SECONDS));
	t.interrupt();
	t.join(1500);
	assertFalse(t.isAlive());
	// This holds only if the interrupt waited out the 300 ms disabled loop and then stopped the
	// second loop early.
	assertTrue("held while disabled", stillRunning.get());
	assertTrue(interrupted.get());

	interrupted.set(false);
	final CountDownLatch started = new CountDownLatch(1);
	t = new RealtimeThread(null, null, null, null, null, () -> generic.doInterruptible(logic(aie -> {
	    started.countDown();
	    // In this second case the exception stays enabled, so the interrupt cuts the sleep at
	    // once.
	    Thread.sleep(2000);
	})));
	t.start();
	assertTrue(started.await(2, TimeUnit.SECONDS));
	t.interrupt();
	t.join(1000);
	assertFalse(t.isAlive());
	assertTrue(interrupted.get());
    }
}
