/*
 * Tests where a NoHeapRealtimeThread may live and which area it may use. One made from heap code
 * is refused with MemoryAccessError when it starts, and HeapMemory as its area is refused at
 * construction. One made inside immortal memory by a realtime thread runs with immortal memory as
 * its current area.
 */
package javax.realtime;

import static org.junit.Assert.*;

import org.junit.Test;

public class NoHeapRealtimeThreadTest {

    @Test(expected = MemoryAccessError.class)
    public void oneMadeInHeapIsRefused() {
	// The JUnit thread has entered no area, so this thread object is made on the heap.
	new NoHeapRealtimeThread(new PriorityParameters(20), ImmortalMemory.instance()).start();
    }

    @Test(expected = IllegalArgumentException.class)
    public void heapIsNoAreaForIt() {
	new NoHeapRealtimeThread(new PriorityParameters(20), HeapMemory.instance());
    }

    @Test
    public void oneMadeInImmortalMemoryRuns() throws Exception {
	final MemoryArea[] ranIn = new MemoryArea[1];
	RealtimeThreadTest.runInRealtimeThread(() -> ImmortalMemory.instance().enter(() -> {
	    // Created while inside immortal memory, so the thread object itself lives there.
	    NoHeapRealtimeThread t = new NoHeapRealtimeThread(new PriorityParameters(20),
		    ImmortalMemory.instance()) {
		public void run() {
		    ranIn[0] = RealtimeThread.getCurrentMemoryArea();
		}
	    };
	    t.start();
	    try {
		t.join();
	    } catch (InterruptedException e) {
		throw new AssertionError(e);
	    }
	}));
	assertSame(ImmortalMemory.instance(), ranIn[0]);
    }
}
