/*
 * Checked exception holding an optional description and no other state.
 */
package javax.realtime;

public class InaccessibleAreaException extends Exception {

    public InaccessibleAreaException() {
    }

    public InaccessibleAreaException(String description) {
	super(description);
    }
}
