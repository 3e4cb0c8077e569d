/*
 * Scoped memory area backed by a region obtained from PhysicalMemoryManager. Every constructor
 * first builds the ScopedMemory part with a size or SizeEstimator and optional logic. It then asks
 * the manager for a region of the given type, with or without a base, and keeps the returned
 * address with its size and base. Last, it registers that address and size as the area's memory.
 * finalize runs the area's finalizers and then frees the same address and size through the
 * manager.
 */
package javax.realtime;

public class VTPhysicalMemory extends ScopedMemory {
    
    /**
     * Requested physical start; it stays 0 in the constructors that take no base argument.
     */
    private long base=0;
    /**
     * Region length in bytes, given to both registerMemoryArea and PhysicalMemoryManager.free, so
     * the two see the same value.
     */
    private long size=0;
    /**
     * Address returned by PhysicalMemoryManager.create; it is registered as this area's memory and
     * released in finalize.
     */
    private long virtualAddress=0;

    /**
     * Maps a region of the given type and size with no base; the declared exceptions pass through
     * from the calls below, none caught here.
     */
    public VTPhysicalMemory(Object type, long size) throws SecurityException,
                                                            SizeOutOfBoundsException, 
                                                            UnsupportedPhysicalMemoryException,
                                                            MemoryTypeConflictException {

        // super must run first, so the ScopedMemory part exists before any physical region is
        // requested.
        super(size);
        this.virtualAddress = PhysicalMemoryManager.create(type, size);
        this.size = size;
	this.base = 0;
        // Registration comes after virtualAddress and size hold the values just obtained.
        registerMemoryArea(this.virtualAddress, this.size);

    }
    
    /**
     * Like the size-only form, but the region is requested at base, so offset and in-use
     * exceptions are also declared.
     */
    public VTPhysicalMemory(Object type, long base, long size) 
            throws SecurityException,
                   SizeOutOfBoundsException,
                   OffsetOutOfBoundsException,
                   UnsupportedPhysicalMemoryException,
                   MemoryTypeConflictException,
                   MemoryInUseException {

        super(size);
        this.virtualAddress = PhysicalMemoryManager.create(type, base, size);
        this.size = size;
	this.base = base;
        registerMemoryArea(this.virtualAddress, this.size);

    }

    /**
     * The estimator itself goes to the superclass, while the manager and the size field get its
     * getEstimate() value.
     */
    public VTPhysicalMemory(Object type, SizeEstimator size) throws SecurityException,
                                                                     SizeOutOfBoundsException, 
                                                                     UnsupportedPhysicalMemoryException,
                                                                     MemoryTypeConflictException {

        super(size);
        this.virtualAddress = PhysicalMemoryManager.create(type, size.getEstimate());
        this.size = size.getEstimate();
	this.base = 0;
        registerMemoryArea(this.virtualAddress, this.size);

    }
    
    /**
     * Base plus estimator: the region is requested at base with the estimated size.
     */
    public VTPhysicalMemory(Object type, long base, SizeEstimator size) 
            throws SecurityException,
                   SizeOutOfBoundsException,
                   OffsetOutOfBoundsException,
                   UnsupportedPhysicalMemoryException,
                   MemoryTypeConflictException,
                   MemoryInUseException {

        super(size);
        this.virtualAddress = PhysicalMemoryManager.create(type, base, size.getEstimate());
        this.size = size.getEstimate();
	this.base = base;
        registerMemoryArea(this.virtualAddress, this.size);

    }

 
    /**
     * The forms taking logic hand it to ScopedMemory with the size; the physical mapping steps
     * match those above.
     */
    public VTPhysicalMemory(Object type, long size, Runnable logic) throws SecurityException,
                                                                            SizeOutOfBoundsException, 
                                                                            UnsupportedPhysicalMemoryException,
                                                                            MemoryTypeConflictException {
        super(size, logic);
        this.virtualAddress = PhysicalMemoryManager.create(type, size);
        this.size = size;
	this.base = 0;
        registerMemoryArea(this.virtualAddress, this.size);
    }
    
    /**
     * Base and explicit size, with logic passed to the scoped area.
     */
    public VTPhysicalMemory(Object type, long base, long size, Runnable logic) 
            throws SecurityException,
                   SizeOutOfBoundsException,
                   OffsetOutOfBoundsException,
                   UnsupportedPhysicalMemoryException,
                   MemoryTypeConflictException,
                   MemoryInUseException {

        super(size, logic);
        this.virtualAddress = PhysicalMemoryManager.create(type, base, size);
        this.size = size;
	this.base = base;
        registerMemoryArea(this.virtualAddress, this.size);
    }
    
    
    /**
     * Estimated size with logic and no base, so base stays 0.
     */
    public VTPhysicalMemory(Object type, SizeEstimator size, Runnable logic) throws SecurityException,
                                                                                    SizeOutOfBoundsException, 
                                                                                    UnsupportedPhysicalMemoryException,
                                                                                    MemoryTypeConflictException {

        super(size, logic);
        this.virtualAddress = PhysicalMemoryManager.create(type, size.getEstimate());
        this.size = size.getEstimate();
	this.base=0;
        registerMemoryArea(this.virtualAddress, this.size);   
    }
    
    
    /**
     * Base, estimated size and logic combined; the mapping is requested at base.
     */
    public VTPhysicalMemory(Object type, long base, SizeEstimator size, Runnable logic) 
            throws SecurityException,
                   SizeOutOfBoundsException,
                   OffsetOutOfBoundsException,
                   UnsupportedPhysicalMemoryException,
                   MemoryTypeConflictException,
                   MemoryInUseException {
        
        super(size, logic);
        this.virtualAddress = PhysicalMemoryManager.create(type, base, size.getEstimate());
        this.size = size.getEstimate();
	this.base = base;
        registerMemoryArea(this.virtualAddress, this.size);
    }

    /**
     * Prefixes the superclass text so this area type can be told apart in output.
     */
    public String toString(){
	return new String("(VTPhysicalMemory) "+super.toString());
    }

    /**
     * The area's finalizers run before the region goes back to the manager with the address and
     * size that were registered.
     */
    protected void finalize() {
        runAllFinalizers();
        PhysicalMemoryManager.free(this.virtualAddress, this.size);

    }
}
