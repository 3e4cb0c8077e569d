/*
 * Tests RealtimeThread: running its logic, priority changes that reach every bound thread,
 * sleeping for relative and absolute times, refusing a second start, and setScheduler storing
 * memory parameters. It also provides runInRealtimeThread, which other test classes use to run
 * code that needs a realtime thread.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class RealtimeThreadTest {

    /**
     * Runs the logic on a new RealtimeThread and waits for it. Any Error, including AssertionError
     * from JUnit asserts, is rethrown as is, and other throwables are wrapped in AssertionError,
     * so a failure inside fails the calling test.
     */
    static void runInRealtimeThread(Runnable logic) throws Exception {
	final Throwable[] failure = new Throwable[1];
	RealtimeThread t = new RealtimeThread(null, null, null, null, null, () -> {
	    try {
		logic.run();
	    } catch (Throwable e) {
		failure[0] = e;
	    }
	});
	t.start();
	t.join();
	if (failure[0] instanceof Error)
	    throw (Error) failure[0];
	if (failure[0] != null)
	    throw new AssertionError(failure[0]);
    }

    @Test
    public void runsItsLogic() throws Exception {
	final boolean[] ran = new boolean[1];
	runInRealtimeThread(() -> ran[0] = RealtimeThread.currentRealtimeThread() != null);
	assertTrue(ran[0]);
    }

    @Test
    public void priorityChangesReachTheBoundThread() {
	PriorityParameters priority = new PriorityParameters(20);
	RealtimeThread t = new RealtimeThread(priority, null, null, null, null, null);
	priority.setPriority(30);
	assertSame(priority, t.getSchedulingParameters());
	// Changing the parameters after construction reaches the thread, whose RTPriority is the
	// priority minus MIN_PRIORITY plus 1.
	assertEquals(30 - PriorityScheduler.MIN_PRIORITY + 1, t.RTPriority);
	// 10 and 266 are out of range; both are refused, and the earlier 30 is kept.
	for (int bad : new int[] { 10, 266 }) {
	    try {
		priority.setPriority(bad);
		fail("priority " + bad + " accepted");
	    } catch (IllegalArgumentException expected) {
	    }
	}
	assertEquals(30, priority.getPriority());
    }

    @Test
    public void aPriorityChangeReachesEveryBoundThread() {
	PriorityParameters priority = new PriorityParameters(20);
	RealtimeThread first = new RealtimeThread(priority, null, null, null, null, null);
	RealtimeThread second = new RealtimeThread(priority, null, null, null, null, null);
	priority.setPriority(70);
	assertEquals(70 - PriorityScheduler.MIN_PRIORITY + 1, first.RTPriority);
	assertEquals(70 - PriorityScheduler.MIN_PRIORITY + 1, second.RTPriority);
    }

    @Test
    public void sleepsForRelativeAndUntilAbsoluteTimes() throws Exception {
	final AtomicLong slept = new AtomicLong();
	runInRealtimeThread(() -> {
	    try {
		long start = System.currentTimeMillis();
		// 60 ms relative plus an absolute time 60 ms ahead; the final absolute time is already
		// past and returns at once, so the total is at least 115 ms, with 5 ms slack, and under
		// 1000.
		RealtimeThread.sleep(new RelativeTime(60, 0));
		RealtimeThread.sleep(new RelativeTime(60, 0).absolute(null, null));
		RealtimeThread.sleep(new AbsoluteTime(start, 0));
		slept.set(System.currentTimeMillis() - start);
	    } catch (InterruptedException e) {
		throw new AssertionError(e);
	    }
	});
	assertTrue("slept " + slept.get(), slept.get() >= 115 && slept.get() < 1000);
    }

    @Test
    public void aSecondStartIsRefused() throws Exception {
	RealtimeThread t = new RealtimeThread(null, null, null, null, null, () -> {});
	t.start();
	try {
	    t.start();
	    fail("started twice");
	} catch (IllegalThreadStateException expected) {
	}
	t.join();
    }

    @Test
    public void setSchedulerTakesTheMemoryParameters() {
	RealtimeThread t = new RealtimeThread();
	MemoryParameters memory = new MemoryParameters(4096, 4096);
	t.setScheduler(PriorityScheduler.instance(), null, null, memory, null);
	assertSame(memory, t.getMemoryParameters());
	// Takes the thread out of the feasibility set so its load does not stay there.
	t.removeFromFeasibility();
    }
}
