package ru.cydatia.sdk.exc;

/**
 * A failed exchange with the server. Retriable errors may succeed when sent again later.
 */
public class ServerError extends Exception {
    private final boolean retriable;

    public ServerError(String message) {
        this(message, null, false);
    }

    public ServerError(String message, Throwable cause) {
        this(message, cause, false);
    }

    public ServerError(String message, Throwable cause, boolean retriable) {
        super(message, cause);
        this.retriable = retriable;
    }

    public boolean isRetriable() {
        return retriable;
    }
}
