/*
 * Abstract base for memory regions that stores a byte size and an optional attached Runnable, and
 * hands allocation, accounting and cleanup to native methods. enter pushes this area onto the
 * calling RealtimeThread's area stack, runs the logic, then pops it again. The push, the pop and
 * the synchronized allocation methods all lock on the area object itself. registerMemoryArea turns
 * the concrete subclass into a native type code before passing the region to the native layer.
 */
package javax.realtime;

import java.lang.reflect.Constructor;

public  abstract class MemoryArea {

	long memorySize;
	Runnable attachedRunnable = null;
	
	protected MemoryArea(long size) {
		memorySize = size;
	}

	protected MemoryArea(SizeEstimator size) {
		this(size.getEstimate());
	}

	protected MemoryArea(long size, Runnable logic) {
		memorySize = size;
		attachedRunnable = logic;
	}

	protected MemoryArea(SizeEstimator size, Runnable logic) {
		this(size.getEstimate(), logic);
	}

	/**
	 * Runs the attached Runnable through enter(Runnable); an area built without one throws
	 * IllegalArgumentException here instead of doing nothing.
	 */
	public void enter() {
		if (attachedRunnable != null) {
			enter(attachedRunnable);
		}
		else {
			throw new IllegalArgumentException("MemoryArea did not have a Runnable attached");
		}
	}

	public void enter(Runnable logic) {
		RealtimeThread current;

		// A caller that is not a RealtimeThread shows up as a ClassCastException, which becomes
		// IllegalStateException before anything is pushed.
		try {
			current = RealtimeThread.currentRealtimeThread();
		}
		catch (ClassCastException e) {
			throw new IllegalStateException("MemoryArea.enter() " + "should be called from a RealtimeThread");
		}
		synchronized (this) {
			current.pushMemoryArea(this);
		}
		// The pop sits in finally so that an exception thrown by logic still restores the thread's
		// area stack; otherwise this area would stay current.
		try {
			logic.run();
		}
		finally {
			synchronized (this) {
				current.popMemoryArea();
			}
		}
	}

	public static MemoryArea getMemoryArea(Object obj) {
		return getMemoryAreaForObject(obj);
	}

	public long memoryConsumed() {
		return getMemoryConsumed0();
	}

	public long memoryRemaining() {
		return getMemoryRemaining0();
	}

	public synchronized Object newArray(Class type, int number) throws IllegalAccessException,
			InstantiationException {
		return newArray0(type, number);
	}

	public synchronized Object newInstance(Class type) throws IllegalAccessException, InstantiationException {
		return newInstance0(type);
	}

	public synchronized Object newInstance(Constructor noArgConstructor, Object[] args) throws IllegalAccessException,
			InstantiationException {
		return newInstance1(noArgConstructor, args);
	}

	public long size() {
		return memorySize;
	}

	public void executeInArea(Runnable logic) throws InaccessibleAreaException {
		executeInArea0(logic);
	}

	native void runAllFinalizers();
	native MemoryArea getCurrentMemoryArea();
	native void setCurrentMemoryArea(MemoryArea area);
	/**
	 * ImmortalPhysicalMemory shares type code 2 with ImmortalMemory; a subclass matching none of
	 * the checks only prints a message and registers nothing.
	 */
	void registerMemoryArea(long baseAddress, long size)
	{
		// memType: 1 = heap, 2 = immortal, 3 = scoped
		if (this instanceof HeapMemory)
			registerMemoryArea0(baseAddress, size, 1);
		else if ((this instanceof ImmortalMemory) || (this instanceof ImmortalPhysicalMemory))
			registerMemoryArea0(baseAddress, size, 2);
		else if (this instanceof ScopedMemory)
			registerMemoryArea0(baseAddress, size, 3);
		else
			System.out.println("Trying to register an unknown memory area "+this);
	}
	native void registerMemoryArea0(long baseAddress, long size, int memType);
	static native MemoryArea getMemoryAreaForObject(Object obj);
	private native Object newInstance0(Class type);
	private native Object newInstance1(Constructor noArgConstructor, Object[] args);
	private native Object newArray0(Class type, int number);
	private native void executeInArea0(Runnable logic);
	private native long getMemoryConsumed0();
	private native long getMemoryRemaining0();
	private native void freeMemory();

	/**
	 * Object finalizers run before freeMemory so that none of them touches memory that has already
	 * been released.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		// Run through all of the finalizers associated with objects allocated
		// in this area, then release the area's memory.
		runAllFinalizers();
		freeMemory();
	}
}
