package javax.realtime;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public
class RealtimeSecurity
 {

 	/** 
 	 *  Access to physical memory is granted when '/dev/mem' can be
 	 *  opened by the running process.
 	 */  	 
 	boolean ret = true;

	
	public void checkAccessPhysical()
	throws SecurityException
	{
		FileInputStream in; 		
		
		try {
			
			in = new FileInputStream("/dev/mem");
			in.close();
			
		} catch( Exception e) {
			
			throw new SecurityException();
			
		}
		
		return;
	}	
	
	
	public void checkAccessPhysicalRange(long base, long length)
	throws SecurityException
	{
		BufferedReader in;
		String tok;		
		
		try {			
			in = new BufferedReader(new FileReader("/proc/meminfo"));
			
			try {
				// Skip the first line
				in.readLine();
				tok = in.readLine();
			} finally {
				in.close();
			}
		
		} catch (FileNotFoundException ex) {
			return;
		} catch (IOException ex) {
			//  Not much that we can do
			return;
		}
		
		StringTokenizer st = new StringTokenizer(tok);
		
		// The second line of /proc/meminfo holds a label followed
		// by the memory size; skip the label.
		
		String value;
				
		st.nextToken();
		value = st.nextToken();
		int memory = new Integer(value);

 		if(memory < base)
			throw new SecurityException();
 		if ( memory < base + length)
			throw new SecurityException();
	}
	public void checkSetFilter()
	throws SecurityException
	{
		if(!ret)
			throw new SecurityException();
		
		checkAccessPhysical();
	}
	
	void checkSetFactory() 
	throws SecurityException
	{
		if(!ret)
			throw new SecurityException();
		
		checkAccessPhysical();
	}
	
	public void checkSetScheduler()
	throws SecurityException
	{
		if(!ret)
			throw new SecurityException();
		
		checkAccessPhysical();
	}
}
