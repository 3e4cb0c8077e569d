/*
 * Unchecked exception holding an optional description and no other state.
 */
package javax.realtime;

public class MemoryInUseException extends RuntimeException {

    public MemoryInUseException() {
    }

    public MemoryInUseException(String description) {
	super(description);
    }
}
