/*
 * Timer handler that fires its owning Timed only while that Timed's interruptible logic is
 * running.
 */
package javax.realtime;

class Timed$1 extends AsyncEventHandler {
    private final Timed timed;
    Timed$1(Timed timed) {
        this.timed = timed;
    }
    public void handleAsyncEvent() {
        if (timed.target == null) {
            return;
        }
        if ( timed.isTicking ){
            timed.fire();			
        }
    }
}
