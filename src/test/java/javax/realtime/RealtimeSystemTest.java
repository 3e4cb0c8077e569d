/*
 * Tests RealtimeSystem settings: the limit on concurrent locks and the count of locks in use, the
 * installed RealtimeSecurity and its physical-range check against the machine's total memory, and
 * which garbage collector is reported.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import org.junit.Test;

public class RealtimeSystemTest {

    @Test
    public void locks() {
	RealtimeSystem.setMaximumConcurrentLocks(7);
	assertEquals(7, RealtimeSystem.getMaximumConcurrentLocks());
	// With false as the second argument, 9 is not taken and the limit stays 7.
	RealtimeSystem.setMaximumConcurrentLocks(9, false);
	assertEquals(7, RealtimeSystem.getMaximumConcurrentLocks());
	int before = RealtimeSystem.getConcurrentLocksUsed();
	Object a = new Object(), b = new Object();
	synchronized (a) {
	    // Holding two nested monitors must raise the in-use count above the starting value.
	    synchronized (b) {
		assertTrue(RealtimeSystem.getConcurrentLocksUsed() > before);
	    }
	}
    }

    @Test
    public void securityAndCollector() {
	RealtimeSecurity security = new RealtimeSecurity();
	RealtimeSystem.setSecurityManager(security);
	assertSame(security, RealtimeSystem.getSecurityManager());
	long memory = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
	// 4096 bytes at half of total memory lie inside the machine, so every check here must pass
	// without throwing.
	security.checkAccessPhysicalRange(memory / 2, 4096);
	security.checkAccessPhysical();
	security.checkSetFilter();
	security.checkSetScheduler();
	try {
	    // A range of half of Long.MAX_VALUE from address 0 goes past total memory, so
	    // SecurityException is expected.
	    security.checkAccessPhysicalRange(0, Long.MAX_VALUE / 2);
	    fail("a range past the machine's memory was allowed");
	} catch (SecurityException expected) {
	}
	assertTrue(RealtimeSystem.currentGC() instanceof MarkAndSweepCollector);
    }
}
