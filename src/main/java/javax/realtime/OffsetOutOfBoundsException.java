/*
 * Checked exception whose constructors pass an optional message to Exception.
 */
package javax.realtime;

public class OffsetOutOfBoundsException extends Exception {
	
	public OffsetOutOfBoundsException() {super();}
	public OffsetOutOfBoundsException(String s) {super(s);}

}
