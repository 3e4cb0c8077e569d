/*
 * Checked exception for physical memory requests that cannot be supported.
 */
package javax.realtime;

public class UnsupportedPhysicalMemoryException extends Exception {

    public UnsupportedPhysicalMemoryException() {
    }

    public UnsupportedPhysicalMemoryException(String message) {
        super(message);
    }
    
}
