/*
 * Tests memory areas: which area owns an object, how a VTMemory scope counts its space and is
 * emptied once its last thread leaves, the memory-area stack of realtime threads and of threads
 * they start, the ImmortalMemory allocation helpers, and the rule that only realtime threads may
 * enter a scope. Scoped work runs through RealtimeThreadTest.runInRealtimeThread, which carries
 * assertion failures back to the JUnit thread.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MemoryAreaTest {

    /**
     * Counts finalize calls across the class; the child-thread test expects exactly 2.
     */
    static final AtomicInteger finalized = new AtomicInteger();

    static class Finalizable {
	protected void finalize() {
	    finalized.incrementAndGet();
	}
    }

    @Test
    public void objectsBelongToTheAreaTheyWereMadeIn() throws Exception {
	final VTMemory scope = new VTMemory(4096, 4096);
	final ImmortalMemory immortal = ImmortalMemory.instance();
	RealtimeThreadTest.runInRealtimeThread(() -> scope.enter(() -> {
	    Object inScope = new Object();
	    assertSame(scope, MemoryArea.getMemoryArea(inScope));
	    long consumed = scope.memoryConsumed();
	    assertTrue(consumed > 0);
	    assertEquals(100, new int[100].length);
	    // int[100] holds at least 400 bytes of data, so the count must grow by at least that much.
	    assertTrue(scope.memoryConsumed() >= consumed + 400);
	    assertTrue(scope.memoryRemaining() <= scope.size() - consumed);
	    immortal.enter(() -> {
		assertSame(immortal, MemoryArea.getMemoryArea(new Object()));
		// Entering immortal memory from inside the scope gives depth 2: index 0 is the scope,
		// index 1 is immortal memory, and index 2 is past the top, so it yields null.
		assertEquals(2, RealtimeThread.getMemoryAreaStackDepth());
		assertSame(scope, RealtimeThread.getOuterMemoryArea(0));
		assertSame(immortal, RealtimeThread.getOuterMemoryArea(1));
		assertNull(RealtimeThread.getOuterMemoryArea(2));
	    });
	    assertEquals(1, RealtimeThread.getMemoryAreaStackDepth());
	}));
	// This runs on the plain JUnit thread, after the realtime thread has ended.
	assertNull("a plain thread has no outer area", RealtimeThread.getOuterMemoryArea(scope));
	assertEquals("the scope is empty once its last thread left", 0, scope.memoryConsumed());
	// 3L << 30 is 3 GiB, past the int range, and it must come back unchanged as a long.
	assertEquals(3L << 30, new VTMemory(4096, 3L << 30).getMaximumSize());
    }

    @Test
    public void aThreadStartedInAScopeHasItsCreatorsStack() throws Exception {
	final VTMemory scope = new VTMemory(65536, 65536);
	final Object[] seen = new Object[3];
	// The creator's stack is immortal memory at index 0 and the scope at index 1; the child is
	// given the scope and must report that same stack.
	RealtimeThreadTest.runInRealtimeThread(() -> ImmortalMemory.instance().enter(() -> scope.enter(() -> {
	    // One Finalizable is made by the creator and one by the child, both in the scope; the test
	    // expects both to be finalized by the time the scope is emptied.
	    new Finalizable();
	    RealtimeThread child = new RealtimeThread(null, null, null, scope, null, () -> {
		new Finalizable();
		seen[0] = RealtimeThread.getMemoryAreaStackDepth();
		seen[1] = RealtimeThread.getOuterMemoryArea(1);
		seen[2] = RealtimeThread.getInitialMemoryAreaIndex();
	    });
	    child.start();
	    try {
		// The join happens inside the scope, so seen is filled before the assertions below read
		// it.
		child.join();
	    } catch (InterruptedException e) {
		throw new AssertionError(e);
	    }
	})));
	assertEquals(2, seen[0]);
	assertSame(scope, seen[1]);
	assertEquals(1, seen[2]);
	assertEquals(0, scope.memoryConsumed());
	assertEquals(2, finalized.get());
    }

    @Test
    public void executeInAreaNewInstanceAndNewArray() throws Exception {
	final ImmortalMemory immortal = ImmortalMemory.instance();
	final Object[] made = new Object[1];
	immortal.executeInArea(() -> made[0] = new Object());
	assertSame(immortal, MemoryArea.getMemoryArea(made[0]));
	Object vector = immortal.newInstance(Vector.class);
	assertTrue(vector instanceof Vector);
	assertSame(immortal, MemoryArea.getMemoryArea(vector));
	Object longs = immortal.newArray(long.class, 8);
	assertEquals(8, ((long[]) longs).length);
	assertSame(immortal, MemoryArea.getMemoryArea(longs));
	// A constructor with arguments works too: new String("x") is created in immortal memory.
	Object strings = immortal.newInstance(String.class.getConstructor(String.class), new Object[] { "x" });
	assertSame(immortal, MemoryArea.getMemoryArea(strings));
	// A plain allocation outside any entered area belongs to HeapMemory.
	assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(new Object()));
    }

    @Test(expected = IllegalStateException.class)
    public void onlyARealtimeThreadEnters() {
	// The calling thread is the JUnit thread, not a realtime thread, so enter must throw
	// IllegalStateException.
	new VTMemory(1024, 1024).enter(() -> {});
    }
}
