/*
 * Logic for doInterruptible; interruptAction runs after run is cut off by the asynchronous
 * exception.
 */
package javax.realtime;

public interface Interruptible {
    void run(AsynchronouslyInterruptedException exception) throws AsynchronouslyInterruptedException;

    void interruptAction(AsynchronouslyInterruptedException exception);
}
