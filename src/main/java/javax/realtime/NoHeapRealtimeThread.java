/*
 * Realtime thread limited to non-heap memory. Construction rejects a null area, and any area that
 * is not scoped, immortal or immortal physical memory. start refuses to run if the thread object
 * or any of its parameter objects was allocated in the heap. Each check asks getMemoryArea where
 * an object lives and compares the answer with the HeapMemory singleton. A match throws
 * MemoryAccessError before super.start is reached.
 */
package javax.realtime;

public class NoHeapRealtimeThread extends RealtimeThread {

	public NoHeapRealtimeThread(SchedulingParameters scheduling, MemoryArea memory) throws IllegalArgumentException {
		this(scheduling, null, memory);
	}

	public NoHeapRealtimeThread(SchedulingParameters scheduling, ReleaseParameters release, MemoryArea memory)
			throws IllegalArgumentException {
		this(scheduling, release, null, memory, null, null);
	}

	public NoHeapRealtimeThread(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
			MemoryArea area, ProcessingGroupParameters group, Runnable logic) throws IllegalArgumentException {

		// The superclass is built before the area is checked, so a rejected area still passes
		// through the RealtimeThread constructor first.
		super(scheduling, release, memory, area, group, logic);

		if (area == null)
			throw new IllegalArgumentException("Illegal Memory Area Passed");

		if ((area instanceof javax.realtime.ScopedMemory) || (area instanceof javax.realtime.ImmortalMemory)
				|| (area instanceof javax.realtime.ImmortalPhysicalMemory))
			;
		else
			throw new IllegalArgumentException("Illegal Memory Area Passed");
	}

	public void start() {
		HeapMemory heap = null;
		MemoryParameters memoryParams = null;
		SchedulingParameters schedulingParams = null;
		ReleaseParameters releaseParams = null;
		ProcessingGroupParameters groupParams = null;
		
		heap = HeapMemory.instance();
		if (heap.equals(MemoryArea.getMemoryArea(this))) {
			throw new MemoryAccessError("Tried starting an NHRT which was allocated in heap");
		}

		// Parameter objects that are absent are skipped; only those present must lie outside the
		// heap, and the thread object itself is checked first.
		if ((memoryParams = getMemoryParameters()) != null) {
			if (heap.equals(MemoryArea.getMemoryArea(memoryParams)))
				throw new MemoryAccessError("Tried starting an NHRT with MemoryParameters allocated on heap");
		}

		if ((groupParams = getProcessingGroupParameters()) != null) {
			if (heap.equals(MemoryArea.getMemoryArea(groupParams)))
				throw new MemoryAccessError("Tried starting an NHRT with ProcessingGroupParameters allocated on heap");
		}
		if ((releaseParams = getReleaseParameters()) != null) {
			if (heap.equals(MemoryArea.getMemoryArea(releaseParams)))
				throw new MemoryAccessError("Tried starting an NHRT with ReleaseParameters allocated on heap");
		}
		if ((schedulingParams = getSchedulingParameters()) != null) {
			if (heap.equals(MemoryArea.getMemoryArea(schedulingParams)))
				throw new MemoryAccessError("Tried starting an NHRT with SchedulingParameters allocated on heap");
		}
		
		
		super.start();
	}		

}
