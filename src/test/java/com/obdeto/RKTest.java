/*
 * JUnit tests of RK's per-thread names. getSelfThreadName returns the last name set, with the
 * prefix JR. on a realtime thread, JN. on a no-heap thread and no prefix on a plain thread. A
 * realtime thread's Java name is the bare name, and two threads running at once keep separate
 * names.
 */
package com.obdeto;

import static org.junit.Assert.*;

import java.util.concurrent.CyclicBarrier;

import javax.realtime.ImmortalMemory;
import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.PriorityParameters;
import javax.realtime.RealtimeThread;

import org.junit.Test;

public class RKTest {
    /**
     * Values read inside the threads, checked on the test thread after join.
     */
    private final String[] read = new String[2];

    @Test
    public void realtimeThreadsNameThemselves() throws Exception {
	RealtimeThread t = new RealtimeThread(null, null, null, null, null, () -> {
	    RK.setSelfThreadName("a");
	    RK.setSelfThreadName("b");
	    read[0] = RK.getSelfThreadName();
	    read[1] = Thread.currentThread().getName();
	});
	t.start();
	t.join();
	// Only the second name, b, is kept, after the JR. prefix.
	assertEquals("JR.b", read[0]);
	assertEquals("b", read[1]);
    }

    @Test
    public void noHeapAndPlainThreadsTakeTheirOwnPrefix() throws Exception {
	final Thread[] threads = new Thread[2];
	// executeInArea makes the no-heap thread object in immortal memory.
	ImmortalMemory.instance().executeInArea(() -> threads[0] = new NoHeapRealtimeThread(
		new PriorityParameters(20), ImmortalMemory.instance()) {
	    public void run() {
		RK.setSelfThreadName("n");
		read[0] = RK.getSelfThreadName();
	    }
	});
	threads[1] = new Thread(() -> {
	    RK.setSelfThreadName("p");
	    read[1] = RK.getSelfThreadName();
	});
	for (Thread t : threads) {
	    t.start();
	    t.join();
	}
	assertEquals("JN.n", read[0]);
	assertEquals("p", read[1]);
    }

    @Test
    public void eachThreadKeepsItsOwnName() throws Exception {
	final CyclicBarrier bothNamed = new CyclicBarrier(2);
	Thread[] threads = new Thread[2];
	for (int i = 0; i < 2; i++) {
	    final int n = i;
	    threads[i] = new Thread(() -> {
		RK.setSelfThreadName("t" + n);
		try {
		    // Both threads set their names before either reads one, so a name shared between
		    // threads would show up as a mismatch.
		    bothNamed.await();
		} catch (Exception e) {
		    throw new AssertionError(e);
		}
		read[n] = RK.getSelfThreadName();
	    });
	    threads[i].start();
	}
	for (Thread t : threads)
	    t.join();
	assertEquals("t0", read[0]);
	assertEquals("t1", read[1]);
    }
}
