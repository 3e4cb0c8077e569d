/*
 * Checked exception; both constructors forward an optional message to Exception.
 */
package javax.realtime;

public class MemoryTypeConflictException extends Exception {
	public MemoryTypeConflictException() {
		super();
	}

	public MemoryTypeConflictException(String s) {
		super(s);
	}
}
