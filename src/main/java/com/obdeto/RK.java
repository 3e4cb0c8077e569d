/*
 * Sets the current thread's name in Java and writes it, with a prefix for the thread kind, to the
 * /proc/rk/self/name file, and reads that file back.
 */
package com.obdeto;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.RealtimeThread;

public class RK
{
public static void setSelfThreadName(String name)
{
	Thread t = Thread.currentThread();
	String str;

	// NoHeapRealtimeThread is tested first because it is also a RealtimeThread.
	if(t instanceof NoHeapRealtimeThread)
	{
		str = new String("JN.");
	}
	else if(t instanceof RealtimeThread)
		str = new String("JR.");
	else
		str = new String("");

	try
	{
		Thread.currentThread().setName(name);
		// Opened for appending; any failure is printed, not thrown.
		FileOutputStream ofs = new FileOutputStream("/proc/rk/self/name", true);

		PrintWriter pw = new PrintWriter(ofs);
		pw.print(str + name);
		pw.close();	
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

public static String getSelfThreadName()
{
	try (FileInputStream ifs = new FileInputStream("/proc/rk/self/name"))
	{
		BufferedReader br = new BufferedReader( new InputStreamReader(ifs));
		String str = br.readLine();
		br.close();
		return str;	
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
	// Reached only when reading failed.
	return null;
}
}
