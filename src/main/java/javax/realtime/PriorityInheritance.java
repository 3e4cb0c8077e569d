/*
 * Hands out one shared instance, created on the first instance() call and reused after that.
 */
package javax.realtime;

public class PriorityInheritance  extends MonitorControl{
	static PriorityInheritance singleton = null;
	public static PriorityInheritance instance() {
		if (singleton == null) {
			singleton = new PriorityInheritance();
		}
		return singleton;
	}
}
