package javax.realtime;

import java.lang.management.ManagementFactory;

import com.obdeto.DefaultPhysicalMemoryFilter;

/**
 * Maps ranges of the machine's physical memory, as the filter for their type describes them.
 */
public final class PhysicalMemoryManager {
    /**
     * The one type served: plain memory (a null type), all of the machine's physical memory.
     */
    private static final PhysicalMemoryTypeFilter memory = new DefaultPhysicalMemoryFilter(0,
	    ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
		    .getTotalMemorySize());

    private PhysicalMemoryManager() {
    }

    private static PhysicalMemoryTypeFilter filterFor(Object type) throws UnsupportedPhysicalMemoryException {
	if (type != null)
	    throw new UnsupportedPhysicalMemoryException("No filter for physical memory type " + type);
	return memory;
    }

    static long create(Object type, long size) throws SizeOutOfBoundsException,
	    UnsupportedPhysicalMemoryException, MemoryTypeConflictException {
	PhysicalMemoryTypeFilter filter = filterFor(type);
	return map(filter, filter.find(0, size), size);
    }

    /**
     * Returns the address the range is mapped at. A base the filter does not find there, within
     * a region that can hold the size, is not in physical memory.
     */
    static long create(Object type, long base, long size) throws OffsetOutOfBoundsException,
	    SizeOutOfBoundsException, UnsupportedPhysicalMemoryException, MemoryTypeConflictException {
	PhysicalMemoryTypeFilter filter = filterFor(type);
	long found = filter.find(base, size);
	if (!filter.contains(base, size) || (found >= 0 && found != base))
	    throw new OffsetOutOfBoundsException("Range not in physical memory");
	return map(filter, found, size);
    }

    private static long map(PhysicalMemoryTypeFilter filter, long base, long size) throws SizeOutOfBoundsException {
	if (base < 0 || size <= 0)
	    throw new SizeOutOfBoundsException("Physical memory can't hold " + size + " bytes");
	return map0(base, size, filter.getVMAttributes(), filter.getVMFlags());
    }

    static void free(long address, long size) {
	unmap0(address, size);
    }

    private static native long map0(long base, long size, int attributes, int flags);

    private static native void unmap0(long address, long size);
}
