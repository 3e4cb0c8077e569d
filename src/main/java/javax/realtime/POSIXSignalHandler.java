/*
 * Keeps one AsyncEvent for each signal number from 1 to 37, all created once when the class loads,
 * and passes handler registration to the event for the given number. Aliased names such as SIGABRT
 * and SIGIOT, SIGCLD and SIGCHLD, or SIGPOLL and SIGIO share a number and so share one event.
 * addHandler, removeHandler and setHandler lock the class, so they run one at a time, and they
 * silently ignore numbers outside the range.
 */
package javax.realtime;

public final class POSIXSignalHandler {
	public static final int SIGHUP  = 1;
    public static final int SIGINT = 2;
    public static final int SIGQUIT = 3;
    public static final int SIGILL =	4 ;
    public static final int SIGTRAP =	5 ;
    public static final int SIGIOT =	6 ;
    public static final int SIGABRT =	6 ;
    public static final int SIGEMT =	7 ;
    public static final int SIGFPE =	8 ;
    public static final int SIGKILL =	9 ;
    public static final int SIGBUS =	10 ;
    public static final int SIGSEGV =	11 ;
    public static final int SIGSYS =	12 ;
    public static final int SIGPIPE =	13 ;
    public static final int SIGALRM =	14 ;
    public static final int SIGTERM =	15 ;
    public static final int SIGUSR1 =	16 ;
    public static final int SIGUSR2	= 17 ;
    public static final int SIGCLD	= 18 ;
    public static final int SIGCHLD = 18 ;
    public static final int SIGPWR	= 19 ;
    public static final int SIGWINCH = 20 ;
    public static final int SIGURG = 21 ;
    public static final int SIGPOLL = 22 ;
    public static final int SIGIO = 22 ;
    public static final int SIGSTOP = 23 ;
    public static final int SIGTSTP = 24 ;
    public static final int SIGCONT = 25 ;
    public static final int SIGTTIN = 26 ;
    public static final int SIGTTOU = 27 ;
    public static final int SIGVTALRM = 28 ;
    public static final int SIGPROF = 29 ;
    public static final int SIGXCPU = 30 ;
    public static final int SIGXFSZ = 31 ;
    public static final int SIGWAITING = 32 ;
    public static final int SIGLWP = 33 ;
    public static final int SIGFREEZE = 34 ;
    public static final int SIGTHAW = 35 ;
    public static final int SIGCANCEL = 36 ;
    public static final int SIGLOST = 37 ;
    
    /**
     * Highest valid signal number; it must equal the largest constant above, SIGLOST, or that
     * signal would get no event.
     */
    private static final int total_signal = 37;
    
    private static AsyncEvent[] aeArr;
    static
    {

    	// The one extra slot lets the signal number index the array directly, so aeArr[37] belongs
    	// to SIGLOST and slot 0 stays null.
    	aeArr = new AsyncEvent[total_signal+1];
    	for (int i = 1; i <=total_signal ;i++)
    	{
    		aeArr[i] = new AsyncEvent();
    		
    	}

    
    }

    
    public static synchronized void addHandler(int signal, 
            AsyncEventHandler handler){
    	// Numbers below 1 or above 37 return with no effect, which also keeps the null slot 0 from
    	// being reached; for example, signal 0 or 38 does nothing.
    	if ((signal < 1) || (signal > total_signal)) 
            return;
    	aeArr[signal].addHandler(handler);
    }
    
    
    public static synchronized void removeHandler(
                int signal, AsyncEventHandler
                handler)
    {
    	if ((signal < 1) || (signal > total_signal)) 
            return;
    	aeArr[signal].removeHandler(handler);
    
    }
    
    public static synchronized void setHandler(int signal, 
            AsyncEventHandler handler)
    {
    	if ((signal < 1) || (signal > total_signal)) 
            return;
    	aeArr[signal].setHandler(handler);
    } 
    
}
