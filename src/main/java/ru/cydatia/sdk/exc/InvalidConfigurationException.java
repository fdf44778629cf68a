package ru.cydatia.sdk.exc;

/**
 * A setting or argument refused for its value.
 */
public class InvalidConfigurationException extends CybertonicaInitializationException {
    public InvalidConfigurationException(String key, String value) {
        super("Invalid value '" + value + "' for '" + key + "'");
    }
}
