/*
 * Checked exception with an optional detail message passed to Exception.
 */
package javax.realtime;

public class MemoryScopeException extends Exception {

	public MemoryScopeException() {
		super();
	}

	public MemoryScopeException(String s) {
		super(s);
	}
}
