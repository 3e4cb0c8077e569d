package javax.realtime;

/**
 * A memory area whose contents live while it is referenced: by a thread inside it, or by a
 * thread whose own area it is. When the last reference goes, the finalizers of the objects made
 * there run and the area is empty again.
 */
public abstract class ScopedMemory extends MemoryArea {
    private int referenceCount = 0;

    public ScopedMemory(long size) {
	super(size);
    }

    public ScopedMemory(long size, Runnable logic) {
	super(size, logic);
    }

    public ScopedMemory(SizeEstimator size) {
	super(size);
    }

    public ScopedMemory(SizeEstimator size, Runnable logic) {
	super(size, logic);
    }

    void initScoped(long size) {
	registerMemoryArea(0, size);
    }

    public void enter(Runnable logic) {
	incrementReferenceCount();
	try {
	    super.enter(logic);
	} finally {
	    decrementReferenceCount();
	}
    }

    synchronized void incrementReferenceCount() {
	referenceCount++;
    }

    synchronized void decrementReferenceCount() {
	if (--referenceCount == 0)
	    runAllFinalizers();
    }
}
