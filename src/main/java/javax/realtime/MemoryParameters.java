/*
 * Holds memory limits for threads: an area maximum, an immortal maximum and an allocation rate,
 * where -1 (NO_MAX) means unlimited. It also tracks the RealtimeThreads using these parameters in
 * a Vector allocated in immortal memory. Both limit setters refuse a new maximum that any
 * associated thread's recorded allocation already exceeds.
 */
package javax.realtime;

import java.util.Vector;

public class MemoryParameters {
	// -1L implies no maximum space limit
	private long maxMemoryArea = -1L;
	private long maxImmortal = -1L;
	private long allocationRate = -1L;
	// NO_MAX must be same as -1L
	public static final long NO_MAX = -1L;
	private Vector associatedThreads = null;
	private RealtimeThread traverser;

	public MemoryParameters(long maxMem, long maxImm) throws IllegalArgumentException {
		maxMemoryArea = maxMem;
		maxImmortal = maxImm;
		try {
			// The thread list is allocated in immortal memory through newInstance rather than with
			// new.
			associatedThreads = (Vector) ImmortalMemory.instance().newInstance(Vector.class);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MemoryParameters(long maxMem, long maxImm, long allocRate) throws IllegalArgumentException {
		this(maxMem, maxImm);
		allocationRate = allocRate;
	}

	public long getAllocationRate() {
		return allocationRate;
	}

	public long getMaxImmortal() {
		return maxImmortal;
	}

	public long getMaxMemoryArea() {
		return maxMemoryArea;
	}

	public void setAllocationRate(long alloc) {
		allocationRate = alloc;
	}

	/**
	 * For example, a thread with immortalAllocated 500 makes setMaxImmortal(400) return false and
	 * leaves the limit unchanged, while 500 is accepted because the test is strictly greater.
	 */
	public boolean setMaxImmortal(long newMax) {
		int size = associatedThreads.size();
		for (int cnt = 0; cnt < size; cnt++) {
			traverser = (RealtimeThread) associatedThreads.elementAt(cnt);
			if (traverser.immortalAllocated > newMax)
				return false;
		}
		maxImmortal = newMax;
		return true;
	}

	public boolean setMaxMemoryArea(long newMax) {
		int size = associatedThreads.size();
		for (int cnt = 0; cnt < size; cnt++) {
			traverser = (RealtimeThread) associatedThreads.elementAt(cnt);
			if (traverser.memAreaAllocated > newMax)
				return false;
		}
		maxMemoryArea = newMax;
		return true;
	}

	public boolean setAllocationRateIfFeasible(int r) {
		return false;
	}

	/**
	 * The contains check keeps each thread listed only once.
	 */
	void associateThread(RealtimeThread rt) {
		if (associatedThreads.contains(rt) == false)
			associatedThreads.add(rt);
	}

	void deassociateThread(RealtimeThread rt) {
		associatedThreads.remove(rt);
	}

}
