package bd.dbentities.io;

/**
 * Thrown when a request is refused, carrying the reason given for it.
 */
public class UserInputException extends RuntimeException {

    public UserInputException(final String message) {
        super(message);
    }
}
