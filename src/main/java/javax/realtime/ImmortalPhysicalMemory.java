/*
 * Memory area over a range of physical memory. Each constructor has PhysicalMemoryManager map the
 * range and lets its exceptions pass up. It then registers the returned address with the requested
 * size. The first form takes any region that fits, and the second needs the given base.
 */
package javax.realtime;

/**
 * Immortal memory over a region from PhysicalMemoryManager.
 */
public class ImmortalPhysicalMemory extends MemoryArea {

    public ImmortalPhysicalMemory(Object type, long size) throws SecurityException,
	    SizeOutOfBoundsException, UnsupportedPhysicalMemoryException, MemoryTypeConflictException {
	super(size);
	registerMemoryArea(PhysicalMemoryManager.create(type, size), size);
    }

    public ImmortalPhysicalMemory(Object type, long base, long size) throws SecurityException,
	    SizeOutOfBoundsException, OffsetOutOfBoundsException, UnsupportedPhysicalMemoryException,
	    MemoryTypeConflictException, MemoryInUseException {
	super(size);
	registerMemoryArea(PhysicalMemoryManager.create(type, base, size), size);
    }

    public String toString() {
	return "(ImmortalPhysicalMemory) " + super.toString();
    }
}
