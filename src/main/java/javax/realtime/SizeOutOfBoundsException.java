/*
 * Checked exception holding an optional description and no other state.
 */
package javax.realtime;

public class SizeOutOfBoundsException extends Exception {

    public SizeOutOfBoundsException() {
    }

    public SizeOutOfBoundsException(String description) {
	super(description);
    }
}
