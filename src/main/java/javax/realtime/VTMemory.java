package javax.realtime;

public class VTMemory extends ScopedMemory{
    long initialSize, maximumSize;

    /**
     * Create a VTMemory scoped object.
     *
     * @param initialSize The size of the backing store for the ScopedMemory.
     * @param maxSize The maximum size of the backing store for the ScopedMemory.
     */    
    public VTMemory(long initialSize, long maxSize) {
	this(initialSize, maxSize, null);
    }

    /**
     * Create a VTMemory scoped object.
     *
     * @param initialSize The size of the backing store for the ScopedMemory.
     * @param maxSize The maximum size of the backing store for the ScopedMemory.
     * @param logic The logic to be run when the scoped is entered.
     * @see javax.realtime.ScopedMemory
     */
    public VTMemory(long initialSize, long maxSize, Runnable logic) {
	// The superclass gets only initialSize; the backing size is settled below.
	super(initialSize, logic);
	if ( initialSize > maxSize ){
	    System.out.println("LTMemory - initial size is greater than maximum size. Ignoring maximum size.");	    
	}
	// The larger size wins. For example, initial 4096 and max 1024 give 4096 for both memorySize
	// and maximumSize.
	memorySize = maxSize>initialSize ? maxSize : initialSize;
	this.initialSize = initialSize;
	this.maximumSize = memorySize;
	// Runs after memorySize is final, so the scope is set up with the chosen size.
	initScoped(memorySize);
    }

    /**
     * The sizes come from each estimator's getEstimate().
     */
    public VTMemory(SizeEstimator init, SizeEstimator max) {
	this(init.getEstimate(), max.getEstimate());
    }

    public VTMemory(SizeEstimator init, SizeEstimator max, Runnable logic) {
	this(init.getEstimate(), max.getEstimate(), logic);
    }


    public long getMaximumSize(){
	return maximumSize;
    }

    public String toString(){
	return new String("(VTMemory) "+super.toString());
    }
}
