package com.obdeto;

import javax.realtime.AsyncEventHandler;
import javax.realtime.PhysicalMemoryTypeFilter;

/**
 * Covers one region from base of length size. Every range is reported as contained and present,
 * and the region is never removable.
 */
public class DefaultPhysicalMemoryFilter implements PhysicalMemoryTypeFilter {
    private long base, size;
 
    /**
     * These values match the Linux mmap protection and mapping flags.
     */
    final static int PROT_READ = 0x1;                    /* Page can be read.  */
    final static int PROT_WRITE = 0x2;                    /* Page can be written.  */
    final static int PROT_EXEC = 0x4;                    /* Page can be executed.  */
    final static int PROT_NONE = 0x0;                    /* Page can not be accessed.  */
 
    /* Sharing types (must choose one and only one of these).  */
    final static int MAP_SHARED = 0x01;                  /* Share changes.  */
    final static int MAP_PRIVATE = 0x02;                  /* Changes are private.  */
    
    /* Other flags.  */
    final static int MAP_FIXED = 0x10;                  /* Interpret addr exactly.  */
    
    public DefaultPhysicalMemoryFilter(long base, long size) {
        this.base = base;
        this.size = size;
    }
    
    /**
     * Returns -1 only when the whole region is smaller than length. A range reaching outside the
     * region falls back to base. Example: base 0x1000, size 0x1000, find(0x1800, 0x1000) gives
     * 0x1000.
     */
    public long find(long start, long length) {
		long end = start+length;
		long dataEnd = base+size;
		if(size < length) return -1;
		if(start < base || end > dataEnd) {
			start = base;
		}
		return start;
    } 

    public long vFind(long addr, long length) {
		return addr;
    }

    public void initialize(long start, long end, long control) { return; }

    public boolean isRemovable() { return false; }

    public boolean contains(long start, long length) { return true; }

    /**
     * Regions are mapped readable, writable and shared.
     */
    public int getVMAttributes() { return PROT_READ | PROT_WRITE; }

    public int getVMFlags() { return MAP_SHARED; }
  
    public void onRemoval(long start, long length, AsyncEventHandler handler) {}

    public void onInsertion(long start, long length, AsyncEventHandler handler) {}

    public boolean isPresent(long start, long length) { return true; }
}
