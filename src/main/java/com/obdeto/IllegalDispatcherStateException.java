/*
 * Checked exception holding an optional description and nothing else.
 */
package com.obdeto;

public class IllegalDispatcherStateException extends Exception {

    public IllegalDispatcherStateException() {
    }

    public IllegalDispatcherStateException(String description) {
	super(description);
    }
}
