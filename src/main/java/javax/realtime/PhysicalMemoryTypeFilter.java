/*
 * Declares callbacks for one type of physical memory: setup with a base, size and virtual-memory
 * attributes, range queries, removal and insertion notices with handlers, and address lookups; no
 * behavior is defined here.
 */
package javax.realtime;

public interface PhysicalMemoryTypeFilter
{
    public void initialize(long base, long size, long virtualMemoryAttributes);
    
    public boolean contains(long base, long size);
    
    public boolean isRemovable();
    
    public void onRemoval(long base, long size, AsyncEventHandler handler);
    
    public void onInsertion(long base, long size, AsyncEventHandler handler);
    
    public boolean isPresent(long physical, long size);
    
    public long find(long number, long physical);
    
    public int getVMAttributes();
    
    public long vFind(long address, long count);
    
    public int getVMFlags();            
}
