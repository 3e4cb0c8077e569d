package javax.realtime;

/**
 * A timed interruptible block: a one-shot timer fires this exception if the logic is still running
 * when the stored time elapses.
 */
public class Timed extends AsynchronouslyInterruptedException {
    OneShotTimer ost;
    boolean isTicking = false;
    HighResolutionTime hrt;
    InterruptibleLogicAdapter logicAdapter = new InterruptibleLogicAdapter();
    Object lock = new Object();

    public Timed(HighResolutionTime time) throws java.lang.IllegalArgumentException {
	if (time == null) {
	    throw new IllegalArgumentException("HighResolutionTime is null");
	}

	hrt = time;

	// Fires this exception when the timer expires while logic is running.
	AsyncEventHandler handler = new Timed$1(this);

	ost = new OneShotTimer(time, null, handler);
	ost.start();
    }
    
    public boolean doInterruptible(Interruptible logic) {
	// The timer is rearmed and isTicking raised together under lock, so every call runs against
	// the stored time hrt. A timer that has expired is started again.
	synchronized (lock) {
	    ost.reschedule(hrt);
	    if (!ost.isRunning)
		ost.start();
	    isTicking = true;
	}
	logicAdapter.setLogic(logic);
	boolean oldvalue = super.doInterruptible(logicAdapter);
	// Cleared once the logic returns, so a later expiry no longer fires this exception.
	isTicking = false;
	return oldvalue;
    }


    /**
     * Replaces the time used by later calls and also reschedules the running timer.
     */
    public void resetTime(HighResolutionTime time) {
	hrt = time;
	ost.reschedule(time);
    }

    /**
     * Wraps the caller's logic so an interruption clears isTicking before the caller's
     * interruptAction runs.
     */
    class InterruptibleLogicAdapter implements Interruptible {
	Interruptible logic;
	
	public void setLogic(Interruptible b) {
	    logic = b;
	}

	public void run(AsynchronouslyInterruptedException aie) throws AsynchronouslyInterruptedException{
	    logic.run(aie);
	}	

        public void interruptAction(AsynchronouslyInterruptedException exception) {
	    isTicking = false;
	    logic.interruptAction(exception);
	}
    }    
}
