/*
 * Checks the one-shot and periodic timers by having each fire a handler that counts its calls and
 * records when the last one happened. Each test builds a timer on that shared handler, sleeps for
 * set periods and then checks the count. The sleeps are padded well past the firing times so that
 * thread scheduling delays do not cause false failures.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class TimerTest {
    /**
     * JUnit builds a new test instance for each method, so these counters start at zero in every
     * test.
     */
    private final AtomicInteger fired = new AtomicInteger();
    private final AtomicLong firedAt = new AtomicLong();
    private final AsyncEventHandler counter = new AsyncEventHandler() {
	public void handleAsyncEvent() {
	    fired.incrementAndGet();
	    firedAt.set(System.currentTimeMillis());
	}
    };

    @Test
    public void oneShotFiresOnceAfterItsTime() throws Exception {
	long start = System.currentTimeMillis();
	OneShotTimer timer = new OneShotTimer(new RelativeTime(100, 0), counter);
	synchronized (timer) { // holds the timer thread before it runs
	    timer.start();
	    // Both starts happen under the lock; the assertion that the handler fires only once shows
	    // that the second start neither throws nor schedules a second firing.
	    timer.start();
	}
	Thread.sleep(400);
	assertEquals(1, fired.get());
	// 95 rather than 100 leaves a few milliseconds for clock granularity.
	assertTrue(firedAt.get() - start >= 95);
    }

    @Test
    public void aOneShotDisabledBeforeItsTimeDoesNotFire() throws Exception {
	OneShotTimer timer = new OneShotTimer(new RelativeTime(300, 0), counter);
	timer.start();
	Thread.sleep(50);
	timer.disable();
	Thread.sleep(450);
	assertEquals(0, fired.get());
    }

    @Test
    public void rescheduleMovesTheFiring() throws Exception {
	long start = System.currentTimeMillis();
	OneShotTimer timer = new OneShotTimer(new RelativeTime(100, 0), counter);
	timer.start();
	Thread.sleep(20);
	// Rescheduling at 20 ms measures the new 400 ms delay from the timer's start time, so the
	// check at 270 ms sees no firing and the one at 670 ms sees exactly one.
	timer.reschedule(new RelativeTime(400, 0));
	Thread.sleep(250);
	assertEquals(0, fired.get());
	Thread.sleep(400);
	assertEquals(1, fired.get());
	assertTrue(firedAt.get() - start >= 400);
    }

    @Test
    public void periodicFiresRepeatedlyAndNotWhileDisabled() throws Exception {
	// With a null start time the first firing comes one 50 ms period after start, so 300 ms should
	// give about six firings; the test asks for only three.
	PeriodicTimer timer = new PeriodicTimer(null, new RelativeTime(50, 0), counter);
	timer.start();
	Thread.sleep(300);
	assertTrue(fired.get() >= 3);
	timer.disable();
	// This pause lets a firing that was already under way finish before the baseline is taken.
	Thread.sleep(60);
	int whileDisabled = fired.get();
	Thread.sleep(200);
	assertEquals(whileDisabled, fired.get());
	timer.enable();
	Thread.sleep(200);
	assertTrue(fired.get() > whileDisabled);
    }

    @Test
    public void fireTimes() {
	AbsoluteTime at = new AbsoluteTime(System.currentTimeMillis() + 10000, 0);
	assertEquals(0, new OneShotTimer(at, counter).getFireTime().compareTo(at));
	PeriodicTimer periodic = new PeriodicTimer(at, new RelativeTime(50, 0), counter);
	// The periodic timer's first fire time is its start time plus one interval.
	assertEquals(0, periodic.getFireTime().compareTo(at.add(new RelativeTime(50, 0))));
	periodic.setInterval(new RelativeTime(70, 0));
	assertEquals(70, periodic.getInterval().getMilliseconds());
    }
}
