/*
 * Tests RawMemoryAccess over physical memory ranges. Judging by the offsets used, the
 * three-argument constructor takes a type, a base and a size. Values written through one mapping
 * can be read through another mapping of the same base and are still there after both are
 * unmapped. Offsets, array spans, type names and sizes are checked, bases outside the machine's
 * memory are refused, an unmapped range can be mapped again, and physical memory areas can hold
 * objects.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import org.junit.Test;

public class PhysicalMemoryTest {

    @Test
    public void valuesRoundTripAndOutliveTheirMapping() throws Exception {
	RawMemoryAccess raw = new RawMemoryAccess(null, 8192, 4096);
	raw.setInt(12, 0x12345678);
	assertEquals(0x12345678, raw.getInt(12));
	// Copies two elements starting at array index 1 (-2 and 3) to offset 64; reading two back into
	// index 0 leaves the third element 0.
	raw.setLongs(64, new long[] { 1, -2, 3 }, 1, 2);
	long[] back = new long[3];
	raw.getLongs(64, back, 0, 2);
	assertArrayEquals(new long[] { -2, 3, 0 }, back);
	raw.setByte(4095, (byte) 7);
	// A second mapping of the same base sees the value written through the first.
	RawMemoryAccess same = new RawMemoryAccess(null, 8192, 4096);
	assertEquals(0x12345678, same.getInt(12));
	same.unmap();
	raw.unmap();
	// After both mappings are unmapped, a fresh one still reads the 7 at the last byte, 4095.
	assertEquals(7, new RawMemoryAccess(null, 8192, 4096).getByte(4095));
    }

    @Test
    public void boundsAndTypesAreChecked() throws Exception {
	RawMemoryAccess raw = new RawMemoryAccess(null, 4096);
	// With size 4096: 4096 is past the end, 4093 leaves only 3 of the 4 bytes an int needs, and -1
	// is negative.
	long[] offsets = { 4096, 4093, -1 };
	for (long offset : offsets) {
	    try {
		raw.getInt(offset);
		fail("offset " + offset + " accepted");
	    } catch (OffsetOutOfBoundsException expected) {
	    }
	}
	try {
	    // Three elements are asked for from an array of two.
	    raw.setShorts(0, new short[2], 0, 3);
	    fail("an array too short was accepted");
	} catch (OffsetOutOfBoundsException expected) {
	}
	try {
	    new RawMemoryAccess("DMA", 4096);
	    fail("an unknown type was accepted");
	} catch (UnsupportedPhysicalMemoryException expected) {
	}
	try {
	    // Half of Long.MAX_VALUE bytes is more than any machine's memory, so
	    // SizeOutOfBoundsException is expected.
	    new RawMemoryAccess(null, Long.MAX_VALUE / 2);
	    fail("more than the machine's memory was mapped");
	} catch (SizeOutOfBoundsException expected) {
	}
    }

    @Test
    public void basesOutsideMemoryAreRefused() throws Exception {
	// Total physical memory comes from the JDK's com.sun.management bean; a base 1 MiB past it and
	// a negative base must both be refused.
	long memory = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
	for (long base : new long[] { memory + (1 << 20), -8192 }) {
	    try {
		new RawMemoryAccess(null, base, 64);
		fail("base " + base + " accepted");
	    } catch (OffsetOutOfBoundsException expected) {
	    }
	}
    }

    @Test
    public void anUnmappedRangeMapsAgain() throws Exception {
	RawMemoryAccess raw = new RawMemoryAccess(null, 24576, 4096);
	raw.unmap();
	// map returns the address that getMappedAddress then reports, and a write after remapping is
	// seen through a new mapping.
	long address = raw.map();
	assertEquals(address, raw.getMappedAddress());
	raw.setInt(8, 42);
	assertEquals(42, new RawMemoryAccess(null, 24576, 4096).getInt(8));
    }

    @Test
    public void physicalMemoryAreasHoldObjects() throws Exception {
	final MemoryArea[] areas = { new VTPhysicalMemory(null, 16384, 8192), new ImmortalPhysicalMemory(null, 8192) };
	final MemoryArea[] madeIn = new MemoryArea[2];
	RealtimeThreadTest.runInRealtimeThread(() -> {
	    for (int i = 0; i < 2; i++) {
		final int n = i;
		areas[n].enter(() -> madeIn[n] = MemoryArea.getMemoryArea(new Object()));
	    }
	});
	assertArrayEquals(areas, madeIn);
	// Objects made in each area belong to it, and the immortal physical area keeps its consumed
	// space after the thread leaves.
	assertTrue(areas[1].memoryConsumed() > 0);
    }
}
