/*
 * Tests per-thread memory budgets in MemoryParameters. allocateInImmortal builds a RealtimeThread
 * that allocates ten 1000-byte arrays in immortal memory and sets a flag if it gets
 * OutOfMemoryError. The tests check that the thread's immortalAllocated field records the bytes,
 * that the immortal limit cannot be lowered below what a thread already allocated, that going over
 * the limit raises the error, and how the allocation-rate limit treats a thread's first moments.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MemoryParametersTest {

    private static RealtimeThread allocateInImmortal(MemoryParameters memory, final boolean[] outOfMemory) {
	return new RealtimeThread(null, null, memory, null, null, () -> ImmortalMemory.instance().enter(() -> {
	    try {
		// About 10000 bytes in total; hashCode only turns the allocation into a statement.
		for (int i = 0; i < 10; i++)
		    new byte[1000].hashCode();
	    } catch (OutOfMemoryError e) {
		outOfMemory[0] = true;
	    }
	}));
    }

    @Test
    public void immortalLimitIsCheckedAgainstWhatThreadsAllocated() throws Exception {
	MemoryParameters memory = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX);
	boolean[] outOfMemory = new boolean[1];
	RealtimeThread t = allocateInImmortal(memory, outOfMemory);
	t.start();
	t.join();
	assertFalse(outOfMemory[0]);
	assertTrue(t.immortalAllocated >= 10000);
	// 5000 is below the 10000 already allocated, so it is refused and the limit stays NO_MAX;
	// 1000000 is accepted.
	assertFalse(memory.setMaxImmortal(5000));
	assertEquals(MemoryParameters.NO_MAX, memory.getMaxImmortal());
	assertTrue(memory.setMaxImmortal(1000000));
    }

    @Test
    public void aThreadPastItsBudgetGetsOutOfMemoryError() throws Exception {
	boolean[] outOfMemory = new boolean[1];
	// An immortal limit of 5000 is crossed well before the ten arrays are done.
	RealtimeThread t = allocateInImmortal(new MemoryParameters(MemoryParameters.NO_MAX, 5000), outOfMemory);
	t.start();
	t.join();
	assertTrue(outOfMemory[0]);
    }

    @Test
    public void theAllocationRateCountsAThreadsFirstMillisecondAsOne() throws Exception {
	final AtomicInteger ran = new AtomicInteger();
	RealtimeThread[] threads = new RealtimeThread[20];
	for (int i = 0; i < threads.length; i++) {
	    // Each thread allocates 1000 bytes right after it starts, when its elapsed time may still
	    // be under a millisecond; the test expects that time to count as one millisecond, so all
	    // 20 threads add 1000 / 1000 = 1 and the sum is 20.
	    threads[i] = new RealtimeThread(null, null, new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX, 1000000000L),
					    null, null, () -> ran.addAndGet(new byte[1000].length / 1000));
	    threads[i].start();
	}
	for (RealtimeThread t : threads)
	    t.join();
	assertEquals(20, ran.get());
    }
}
