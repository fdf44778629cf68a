/*
 * Enum of two constants, FINGERPRINT and TRACKING, with no members.
 */
package ru.cydatia.sdk;

enum CollectionType {
    FINGERPRINT,
    TRACKING,
}
