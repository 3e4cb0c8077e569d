/*
 * Thread body for a Timer. It first marks the timer started and wakes threads waiting on the
 * timer. It then runs Init under waitLock with isRunning raised, and waits on restartLock until
 * start() wakes it for the next run.
 */
package javax.realtime;

class Timer$1 extends RealtimeThread {
    private final Timer timer;
    Timer$1(Timer timer, SchedulingParameters parameters) {
        super(parameters);
        this.timer = timer;
    }
    public void run() {
        synchronized(timer.selfReference) {
            timer.started = true;
            timer.selfReference.notifyAll();
        }

        try {
	    while (true) {
		synchronized (timer.restartLock){
		    synchronized(timer.waitLock) {
			timer.isRunning = true;
			timer.Init();
			timer.isRunning = false;                        
			// Set isRunning here, for both InitOneShot & PeriodicTimer.
		    }
		    // restartLock is held from before Init until this wait releases it, so start() blocks
		    // until the thread waits here and its notify cannot be lost.
		    timer.restartLock.wait();
		}
	    }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
