/*
 * Holds one configuration value for a key, checked by a ConfigValidator at construction and again
 * on every setValue.
 */
package ru.cydatia.sdk;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.cydatia.sdk.exc.InvalidConfigurationException;

class ConfigurationEntry {

    private final ConfigurationKey key;
    private String value;
    private final ConfigValidator validator;

    public ConfigurationEntry(final ConfigurationKey key,
                              final String value,
                              @NonNull final ConfigValidator validator) throws Error {
        this.key = key;
        this.value = value;
        this.validator = validator;
        final boolean isValid = validator.isValid(this.value);
        if (!isValid) {
            // An invalid initial value throws Error rather than the checked
            // InvalidConfigurationException used by setValue, so code creating entries need not
            // catch it. Locale.US keeps the message format independent of the device locale.
            throw new Error(
                    String.format(Locale.US,
                            "Tried to set incorrect value '%s' for key '%s'",
                            value, key.name()
                    )
            );
        }
    }

    public ConfigurationKey getKey() {
        return key;
    }

    public void setValue(String value) throws InvalidConfigurationException {
        final boolean isValid = validator.isValid(value);
        if (!isValid) {
            throw new InvalidConfigurationException(key.name(), value);
        }
        // Reached only after the check passes, so a rejected value leaves the old one in place.
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
