/*
 * Tests how monitor policies are chosen: an object with its own policy keeps it, while an object
 * without one follows the current default, including after the default changes.
 */
package javax.realtime;

import static org.junit.Assert.*;

import org.junit.Test;

public class MonitorControlTest {

    @Test
    public void policiesPerObjectAndByDefault() {
	Object ceiling = new Object(), inherit = new Object(), none = new Object();
	// Expects the default to still be PriorityInheritance, so no earlier code in this JVM may have
	// changed it.
	assertTrue(MonitorControl.getMonitorControl() instanceof PriorityInheritance);
	MonitorControl.setMonitorControl(ceiling, new PriorityCeilingEmulation(50));
	MonitorControl.setMonitorControl(inherit, new PriorityInheritance());
	assertEquals(50, ((PriorityCeilingEmulation) MonitorControl.getMonitorControl(ceiling)).getDefaultCeiling());
	// Setting a new PriorityInheritance still stores the shared instance.
	assertSame(PriorityInheritance.instance(), MonitorControl.getMonitorControl(inherit));
	assertTrue(MonitorControl.getMonitorControl(none) instanceof PriorityInheritance);

	MonitorControl.setMonitorControl(new PriorityCeilingEmulation(70));
	assertEquals(70, ((PriorityCeilingEmulation) MonitorControl.getMonitorControl()).getDefaultCeiling());
	// The object with no policy of its own follows the new default of 70, while inherit keeps its
	// own policy.
	assertEquals(70, ((PriorityCeilingEmulation) MonitorControl.getMonitorControl(none)).getDefaultCeiling());
	assertSame(PriorityInheritance.instance(), MonitorControl.getMonitorControl(inherit));
	// Setting a policy again replaces the object's earlier ceiling of 50.
	MonitorControl.setMonitorControl(ceiling, new PriorityCeilingEmulation(60));
	assertEquals(60, ((PriorityCeilingEmulation) MonitorControl.getMonitorControl(ceiling)).getDefaultCeiling());
    }
}
