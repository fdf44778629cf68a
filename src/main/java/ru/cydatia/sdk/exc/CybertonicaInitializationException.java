package ru.cydatia.sdk.exc;

/**
 * Thrown when the SDK is started or configured with wrong or absent parameters.
 */
public class CybertonicaInitializationException extends RuntimeException {
    public CybertonicaInitializationException() {
    }

    public CybertonicaInitializationException(String message) {
        super(message);
    }
}
