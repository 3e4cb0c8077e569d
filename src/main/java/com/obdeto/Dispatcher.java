/*
 * Starts one daemon no-heap realtime thread that runs a native dispatcher loop, refuses a second
 * start while it runs, and lets callers block until the dispatcher's id is published. The started
 * flag is set under startLock before the thread is made, and cleared by that thread when the loop
 * returns. getPID waits on dispPIDlock until setPID stores a non-negative id and notifies.
 */
package com.obdeto;

import javax.realtime.ImmortalMemory;
import javax.realtime.MemoryArea;
import javax.realtime.MemoryParameters;
import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;
import javax.realtime.ProcessingGroupParameters;
import javax.realtime.ReleaseParameters;
import javax.realtime.SchedulingParameters;

public final class Dispatcher {

    private static volatile boolean started = false;
    private static Object startLock = new Object();
    private static int dispPID = -1;
    private static Object dispPIDlock = new Object();
    private static NoHeapRealtimeThread DispThread = null;

    public static synchronized void startDispatcher()
        throws IllegalDispatcherStateException {
        // Default start: the priority scheduler's maximum priority and immortal memory, with no
        // release, memory or group parameters.
        startDispatcher(new PriorityParameters(PriorityScheduler.instance().getMaxPriority()),
                   null, null, ImmortalMemory.instance(), null);
    }

    public static synchronized void startDispatcher(SchedulingParameters sched,
                                       ReleaseParameters rel,
                                       MemoryParameters mem, MemoryArea area,
                                       ProcessingGroupParameters group)
        throws IllegalDispatcherStateException {
        // The test and set happen together under the lock, so a second caller gets
        // IllegalDispatcherStateException instead of starting another thread.
        synchronized(startLock)
        {
            if (started)
                throw new IllegalDispatcherStateException();
            else
                started = true;
        }
        DispThread = new NoHeapRealtimeThread(sched, rel, mem, area, group, null) {
            public void run() {
              runDispatcher();
              // Cleared when the native loop returns, so the dispatcher can be started again and
              // publish its id anew.
              setPID(-1);
              started = false;
            }
          };
        // Daemon, so this thread alone does not keep the JVM running.
        DispThread.setDaemon(true);
        DispThread.start();
    }

    private static native void runDispatcher(); 

    private static void killDispatcher() {
        System.out.print("killing dispatcher\n");
    }

    public static boolean isStarted() {
        return started;
    }

    public static int getPID() throws IllegalDispatcherStateException,
                                      InterruptedException {
        if (!started)
            throw new IllegalDispatcherStateException();
        synchronized(dispPIDlock) {
            // Loops rather than waiting once, so a wakeup while the id is still negative waits
            // again; an interrupt surfaces as InterruptedException.
            while (dispPID < 0)
                dispPIDlock.wait();
        }
        return dispPID;
    }

    private static void setPID(int x) {
	synchronized (dispPIDlock)
	{
	    dispPID = x;
            // Wakes every thread blocked in getPID, not just one.
            dispPIDlock.notifyAll();
        }
    }

}
