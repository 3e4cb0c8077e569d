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

		super(scheduling, release, memory, area, group, logic);

		// This check runs after super(), so the superclass constructor has already seen the area
		// by the time a bad one is rejected.
		if (area == null)
			throw new IllegalArgumentException("Illegal Memory Area Passed");

		// Only scoped or immortal areas are accepted. Heap memory and any other area type are
		// rejected.
		if ((area instanceof javax.realtime.ScopedMemory) || (area instanceof javax.realtime.ImmortalMemory)
				|| (area instanceof javax.realtime.ImmortalPhysicalMemory))
			;
		else
			throw new IllegalArgumentException("Illegal Memory Area Passed");
	}

	public void start() {
		HeapMemory himem0 = null;
		MemoryParameters mpm1 = null;
		SchedulingParameters scpm1 = null;
		ReleaseParameters rlpm1 = null;
		ProcessingGroupParameters pgpm1 = null;
		
		himem0 = HeapMemory.instance();
		// The thread object itself and each non-null parameter object must not live in heap
		// memory. Null parameters are skipped.
		if (himem0.equals(MemoryArea.getMemoryArea(this))) {
			throw new MemoryAccessError("Tried starting an NHRT which was allocated in heap");
		}

		if ((mpm1 = getMemoryParameters()) != null) {
			if (himem0.equals(MemoryArea.getMemoryArea(mpm1)))
				throw new MemoryAccessError("Tried starting an NHRT with MemoryParameters allocated on heap");
		}

		if ((pgpm1 = getProcessingGroupParameters()) != null) {
			if (himem0.equals(MemoryArea.getMemoryArea(pgpm1)))
				throw new MemoryAccessError("Tried starting an NHRT with ProcessingGroupParameters allocated on heap");
		}
		if ((rlpm1 = getReleaseParameters()) != null) {
			if (himem0.equals(MemoryArea.getMemoryArea(rlpm1)))
				throw new MemoryAccessError("Tried starting an NHRT with ReleaseParameters allocated on heap");
		}
		if ((scpm1 = getSchedulingParameters()) != null) {
			if (himem0.equals(MemoryArea.getMemoryArea(scpm1)))
				throw new MemoryAccessError("Tried starting an NHRT with SchedulingParameters allocated on heap");
		}
		
		
		// Reached only when every check above passes, so a rejected thread never starts.
		super.start();
	}		

}
