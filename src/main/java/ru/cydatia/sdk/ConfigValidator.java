/*
 * Single check that says whether a setting's string value is accepted.
 */
package ru.cydatia.sdk;

interface ConfigValidator {
    boolean isValid(String value);
}
