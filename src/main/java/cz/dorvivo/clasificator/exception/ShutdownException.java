package cz.dorvivo.clasificator.exception;

/**
 * Every exception thrown from input/output module should be extending this
 * exception. That will lead to shutdown of application.
 *
 *
 */
public class ShutdownException extends RuntimeException {

    /**
     * Default constructor for shutting down the application.
     */
    public ShutdownException() {
    }

    /**
     * Constructor for shutting down the application with message.
     *
     * @param message the payload {@link ShutdownException} will carry.
     */
    public ShutdownException(String message) {
        // Unchecked, so it passes through reader and writer methods undeclared. The http handler
        // catches it and answers 404.
        super(message);
    }

}
