/*
 * Unchecked error holding an optional description and no other state.
 */
package javax.realtime;

public class MemoryAccessError extends Error {

    public MemoryAccessError() {
    }

    public MemoryAccessError(String description) {
	super(description);
    }
}
