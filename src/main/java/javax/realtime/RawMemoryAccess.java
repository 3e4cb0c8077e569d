/*
 * Gives bounds-checked reads and writes of bytes, shorts, ints and longs in a mapped memory
 * region. A constructor maps the region through PhysicalMemoryManager and keeps the returned
 * address in virtAddress. Every accessor checks the offset against size and then passes
 * virtAddress + offset to a native method. The mapped flag ties map, unmap and finalize together
 * so that a region is mapped or freed at most once per state change.
 */
package javax.realtime;

public
class RawMemoryAccess
{

	/**
	 * -1 means no mapping exists, and standardChecks rejects every access while it holds that
	 * value.
	 */
	long virtAddress = -1;	
	long base, size;
	/**
	 * Guards map() against mapping twice and unmap() against freeing twice.
	 */
	boolean mapped;
	
	/**
	 * Element widths in bytes, used to bound single accesses and to size array spans.
	 */
	private static int SIZEOF_BYTE  = 1;
	private static int SIZEOF_SHORT = 2;
	private static int SIZEOF_INT   = 4;
	private static int SIZEOF_LONG  = 8;
	
	public RawMemoryAccess(Object type, long b, long size)
	throws SecurityException, OffsetOutOfBoundsException, 
	SizeOutOfBoundsException,  UnsupportedPhysicalMemoryException,
	MemoryTypeConflictException
	{
		base = b;
		this.size = size;
		// Any exception from create propagates out of the constructor, so no object is returned in
		// that case.
		virtAddress = PhysicalMemoryManager.create(type, base, size);
		mapped = true;
	}
	
	public RawMemoryAccess(Object type, long size)
	throws SecurityException, OffsetOutOfBoundsException, 
	SizeOutOfBoundsException,  UnsupportedPhysicalMemoryException,
	MemoryTypeConflictException
	{
		base = 0;
		this.size = size;
		// Calls the create overload that takes no base, and base stays 0 for a later no-argument
		// map().
		virtAddress = PhysicalMemoryManager.create(type, size);
		mapped = true;
	}
	
	 public byte getByte(long address)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		// Each single-value accessor validates the offset relative to the mapping, then hands the
		// absolute address to native code.
		standardChecks(address , SIZEOF_BYTE);
		return getByte0(virtAddress + address);
	 }
	 
	 public void getBytes(long address, byte[] dest, int offset,  int num)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		// dest.length is read before any check, so a null array fails here with
		// NullPointerException.
		arrayChecks(address, SIZEOF_BYTE, dest.length, offset, num);
		 getBytes0(virtAddress + address, dest, offset, num);
	 }
	 
	 public int getInt(long address)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		standardChecks(address , SIZEOF_INT);
		return getInt0(virtAddress + address);
	 }
	 public void getInts(long address, int[] dest, int offset, int num)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		arrayChecks(address, SIZEOF_INT, dest.length, offset, num);
		 getInts0(virtAddress + address, dest, offset, num);
	 }
	 
	 public long getLong(long address)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		standardChecks(address , SIZEOF_LONG);
		return getLong0(virtAddress + address);
	 }
	 public void getLongs(long address, long[] dest, int offset, int num)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		arrayChecks(address, SIZEOF_LONG, dest.length, offset, num);
		getLongs0(virtAddress + address, dest, offset, num);
	 }
	 
	 public short getShort(long address)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 { 
		standardChecks(address , SIZEOF_SHORT);
		return getShort0(virtAddress + address); 
	 }
	 public void getShorts(long address, short[] dest, int offset, int num)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		arrayChecks(address, SIZEOF_SHORT, dest.length, offset, num);
		getShorts0(virtAddress + address, dest, offset, num);
	 }
	 
	 public void setByte(long address, byte value)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		standardChecks(address , SIZEOF_BYTE);
		setByte0(virtAddress + address, value);
	 }
	 
	 public void setBytes(long address, byte[] source, int offset, int num)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		arrayChecks(address, SIZEOF_BYTE, source.length, offset, num);
		setBytes0(virtAddress + address, source, offset, num);
	 }
	 
	 public void setInt(long address, int value)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		standardChecks(address , SIZEOF_INT);
		setInt0(virtAddress + address, value);
	 }
	 
	 public void setInts(long address, int[] source, int offset, int num)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		arrayChecks(address, SIZEOF_INT, source.length, offset, num);
		setInts0(virtAddress + address, source, offset, num);
	 }
	 
	 public void setLong(long address, long value)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		standardChecks(address , SIZEOF_LONG);
		setLong0(virtAddress + address, value);
	 }
	 
	 public void setLongs(long address, long[] source, int offset, int num)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		arrayChecks(address, SIZEOF_LONG, source.length, offset, num);
		setLongs0(virtAddress + address, source, offset, num);
	 }
	 
	 public void setShort(long address, short value)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		standardChecks(address , SIZEOF_SHORT);
		setShort0(virtAddress + address, value);
	 }
	 
	 public void setShorts(long address, short[] source, int offset, int num)
	 throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	 {
		arrayChecks(address, SIZEOF_SHORT, source.length, offset, num);
		setShorts0(virtAddress + address, source, offset, num);
	 }

	public long getMappedAddress()
	{
		return virtAddress;
	}
	
	public long map() {
		// Remaps at the stored base and size; while the object is still mapped this returns -1.
		return map( base, size);
	}
	
	public long map(long address) {
		return map( address, size);
	}

	public  long map(long address, long sz)
	{
		try {
			if(mapped)
				return -1;
			// map0 is only reached when nothing is mapped.
			virtAddress = map0( address, sz);
			mapped = true;
			return virtAddress;
		} catch (OffsetOutOfBoundsException ex) {
			// The exceptions are printed, not rethrown, so callers learn of failure only through
			// the -1 result.
			ex.printStackTrace();
		} catch (SizeOutOfBoundsException ex) {
			ex.printStackTrace();
		} catch (UnsupportedPhysicalMemoryException ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	public void unmap()
	{
		// Frees only when mapped and then clears the flag, so repeated calls and the later
		// finalize free at most once.
		if(mapped)
			PhysicalMemoryManager.free(virtAddress, size);
		mapped = false;
	}
		 
	protected void finalize()
	{
		// Releases the mapping when the object is collected if unmap() was never called.
		unmap();
	}
	
	protected void standardChecks(long offset, int itemSize)
		throws  OffsetOutOfBoundsException,  SizeOutOfBoundsException
	{
		// Only the -1 marker is tested here, not the mapped flag.
		if(virtAddress == -1)
			throw new OffsetOutOfBoundsException("No memory mapping was done! (I know I should throw another exception)");
		// With size 16, an 8-byte access at offset 8 ends at 16 and passes, while at offset 9 it
		// ends at 17 and throws; range errors raise OffsetOutOfBoundsException, never
		// SizeOutOfBoundsException.
		if(offset >= size || offset < 0 || (offset + itemSize) > size)
			throw new OffsetOutOfBoundsException("Offset passed is greater than memory size or less than 0");
	}
	
	protected void arrayChecks(long offset, int elementSize, int dLen, int start, int num)
		throws OffsetOutOfBoundsException, SizeOutOfBoundsException
	{
		// The array slice is checked first: with length 10, start 4 and num 7 the slice ends at 11
		// and throws.
		if(num + start > dLen)
			throw new OffsetOutOfBoundsException("Array passed is not big enough");
			
		if(start < 0 || num < 0)
			throw new OffsetOutOfBoundsException("The starting position (low) or 'number' is negative");
		
		// The memory span is elementSize * num bytes; with num 0 the offset must still be below
		// size.
		standardChecks(offset, (elementSize * num));	
	}
	
	/**
	 * Only map() uses this native mapping, and the constructors go through PhysicalMemoryManager.
	 */
	private native long map0(long offset, long size)
	throws OffsetOutOfBoundsException, SizeOutOfBoundsException,
	 	UnsupportedPhysicalMemoryException;

	private native void unmap0();
	
	 private native byte getByte0(long address); 
	 private native void setByte0(long address, byte value);
	 
	 private native int getInt0(long address); 
	 private native void setInt0(long address, int value);
	 
	 private native long getLong0(long address); 
	 private native void setLong0(long address, long value);
	 
	 private native short getShort0(long address); 
	 private native void setShort0(long address, short value);
	 
	 private native void getBytes0(long address, byte[] dest, int offset,  int num);
	 private native void setBytes0(long address, byte[] dest, int offset,  int num);
	 
	 private native void getInts0(long address, int[] dest, int offset,  int num);
	 private native void setInts0(long address, int[] dest, int offset,  int num);
	 
	 private native void getLongs0(long address, long[] dest, int offset,  int num);
	 private native void setLongs0(long address, long[] dest, int offset,  int num);
	 	 
	 private native void getShorts0(long address, short[] dest, int offset,  int num);
	 private native void setShorts0(long address, short[] source, int offset,  int num);
	 	 
}
