package javax.realtime;

// Exception when an invalid happening ID is detected.
public class UnknownHappeningException extends RuntimeException {
    
    /**
     * The no-argument form leaves the message null.
     */
    public UnknownHappeningException() {}

    public UnknownHappeningException(String description) {
        super(description);
    }

}
