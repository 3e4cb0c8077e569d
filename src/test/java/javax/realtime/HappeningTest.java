/*
 * Tests that operating-system signals sent to this process reach Java handlers, both through an
 * AsyncEvent bound to a happening name and through POSIXSignalHandler registrations. Setup runs
 * once for the class: it checks that the dispatcher refuses getPID before it starts, then starts
 * it inside immortal memory. Each test sends a signal to the dispatcher's PID with the external
 * kill command, then polls an AtomicInteger that the handler increments. awaitCount waits a little
 * longer after the count is reached, so a late or duplicate run would still break the equality
 * check.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obdeto.Dispatcher;
import com.obdeto.IllegalDispatcherStateException;

public class HappeningTest {
    /**
     * Shared by setup and tests; objects made inside it are outside the heap, and the bound-event
     * rules below depend on that.
     */
    static final ImmortalMemory immortal = ImmortalMemory.instance();

    @BeforeClass
    public static void startDispatcher() throws Exception {
	// getPID must throw until the dispatcher starts; reaching fail means it returned a value.
	try {
	    Dispatcher.getPID();
	    fail("getPID before the dispatcher started");
	} catch (IllegalDispatcherStateException expected) {
	}
	// The dispatcher is started inside immortal memory; a refusal becomes an AssertionError, so
	// setup fails and no test runs.
	immortal.executeInArea(() -> {
	    try {
		Dispatcher.startDispatcher();
	    } catch (IllegalDispatcherStateException e) {
		throw new AssertionError(e);
	    }
	});
    }

    static void signal(Object sig) throws Exception {
	// The parameter is Object so both numbers and names work, giving for example "-37" or "-USR1";
	// waitFor waits only for kill to exit, not for the handler to run.
	new ProcessBuilder("kill", "-" + sig, String.valueOf(Dispatcher.getPID())).start().waitFor();
    }

    static void awaitCount(AtomicInteger counter, int expected) throws InterruptedException {
	// Polls at most 200 times 10 ms, about 2 s, while the count is still below the target; the
	// extra 100 ms lets an unwanted second run show up before the check.
	for (int i = 0; i < 200 && counter.get() < expected; i++)
	    Thread.sleep(10);
	Thread.sleep(100);
	assertEquals(expected, counter.get());
    }

    static AsyncEventHandler counting(final AtomicInteger counter) {
	return new AsyncEventHandler() {
	    public void handleAsyncEvent() {
		counter.incrementAndGet();
	    }
	};
    }

    static AsyncEventHandler countingInImmortal(AtomicInteger counter) throws Exception {
	// A one-element array lets the lambda hand the handler out; because it is created inside
	// executeInArea, the handler lives in immortal memory.
	final AsyncEventHandler[] handler = new AsyncEventHandler[1];
	immortal.executeInArea(() -> handler[0] = counting(counter));
	return handler[0];
    }

    @Test
    public void theDispatcherStartsOnce() throws Exception {
	assertTrue(Dispatcher.isStarted());
	// The dispatcher runs in this JVM, so its PID is the current process's PID.
	assertEquals(ProcessHandle.current().pid(), Dispatcher.getPID());
	try {
	    Dispatcher.startDispatcher();
	    fail("a second dispatcher started");
	} catch (IllegalDispatcherStateException expected) {
	}
    }

    @Test
    public void boundEventsFireOnTheirSignal() throws Exception {
	AtomicInteger runs = new AtomicInteger();
	AsyncEvent event = (AsyncEvent) immortal.newInstance(AsyncEvent.class);
	event.addHandler(countingInImmortal(runs));
	// Each of these names must be refused with UnknownHappeningException, including the
	// non-numeric "x".
	for (String bad : new String[] { "0", "64", "x", "10" }) {
	    try {
		event.bindTo(bad);
		fail("bound to " + bad);
	    } catch (UnknownHappeningException expected) {
	    }
	}
	event.bindTo("37");
	try {
	    // This handler is made on the heap, and the bound event refuses it with MemoryAccessError.
	    event.addHandler(counting(runs));
	    fail("a heap handler was added to a bound event");
	} catch (MemoryAccessError expected) {
	}
	signal(37);
	awaitCount(runs, 1);
	// After unbinding, a second signal 37 must leave the count at 1.
	event.unbindTo("37");
	signal(37);
	awaitCount(runs, 1);
	try {
	    event.unbindTo("38");
	    fail("unbound from a happening it was not bound to");
	} catch (UnknownHappeningException expected) {
	}
	try {
	    // An event made with plain new lives on the heap, so binding it fails.
	    new AsyncEvent().bindTo("37");
	    fail("an event in heap was bound");
	} catch (MemoryAccessError expected) {
	}
    }

    @Test
    public void posixSignalHandlersRunOnTheirSignal() throws Exception {
	AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
	AsyncEventHandler h1 = counting(first);
	// h1 is registered for SIGHUP and for 40, but only signal 1 is ever sent, and it must reach
	// the SIGHUP registration.
	POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGHUP, h1);
	POSIXSignalHandler.addHandler(40, h1);
	signal(1);
	awaitCount(first, 1);
	// Once h1 is removed, signal 1 must not raise the count again.
	POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGHUP, h1);
	signal(1);
	awaitCount(first, 1);
	POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGHUP, h1);
	// setHandler replaces the re-added h1, so the next signal raises only second and first stays
	// at 1.
	POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGHUP, counting(second));
	signal(1);
	awaitCount(second, 1);
	assertEquals(1, first.get());
    }

    @Test
    public void posixSignalsReachTheHandlersOfTheirName() throws Exception {
	// The constants and the kill names are paired by index.
	int[] constants = { POSIXSignalHandler.SIGWINCH, POSIXSignalHandler.SIGURG, POSIXSignalHandler.SIGUSR1 };
	String[] names = { "WINCH", "URG", "USR1" };
	AtomicInteger[] runs = { new AtomicInteger(), new AtomicInteger(), new AtomicInteger() };
	for (int i = 0; i < 3; i++)
	    POSIXSignalHandler.addHandler(constants[i], counting(runs[i]));
	// Signals go out in order; after signal i, handlers 0 to i have each run once and the later
	// ones not at all, so each signal reaches only its own handler.
	for (int i = 0; i < 3; i++) {
	    signal(names[i]);
	    awaitCount(runs[i], 1);
	    for (int j = 0; j < 3; j++)
		assertEquals(names[j] + " after " + names[i], j <= i ? 1 : 0, runs[j].get());
	}
    }
}
