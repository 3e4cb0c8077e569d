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
		
		// The first line of /proc/meminfo holds the label MemTotal
		// followed by the memory size in kB; skip the label.
		
		String value;
				
		st.nextToken();
		value = st.nextToken();
		long memory = Long.parseLong(value) * 1024;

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
