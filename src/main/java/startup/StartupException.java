package startup;

/**
 * A start-up component could not be found or created.
 */
public final class StartupException extends RuntimeException {
    public StartupException(String message) {
        super(message);
    }

    public StartupException(Throwable throwable) {
        super(throwable);
    }

    public StartupException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
