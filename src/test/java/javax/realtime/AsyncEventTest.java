/*
 * JUnit test of AsyncEvent's handler list. fire runs the added handlers in the order added, before
 * it returns. removeHandler and setHandler change which handlers run, and setHandler(null) leaves
 * none. createReleaseParameters gives aperiodic parameters.
 */
package javax.realtime;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AsyncEventTest {
    private final List<String> ran = new ArrayList<String>();

    private AsyncEventHandler handler(final String name) {
	return new AsyncEventHandler() {
	    public void handleAsyncEvent() {
		ran.add(name);
	    }
	};
    }

    @Test
    public void fireRunsHandlersInOrder() {
	AsyncEvent event = new AsyncEvent();
	AsyncEventHandler a = handler("a"), b = handler("b"), c = handler("c");
	event.addHandler(a);
	event.addHandler(b);
	event.fire();
	assertEquals("[a, b]", ran.toString());
	event.removeHandler(a);
	assertFalse(event.handledBy(a));
	assertTrue(event.handledBy(b));
	event.setHandler(c);
	ran.clear();
	event.fire();
	assertEquals("[c]", ran.toString());
	event.setHandler(null);
	assertFalse(event.handledBy(c));
	event.fire();
	// Firing with no handler adds nothing, so the list still holds only the earlier c.
	assertEquals("[c]", ran.toString());
	assertTrue(event.createReleaseParameters() instanceof AperiodicParameters);
    }
}
