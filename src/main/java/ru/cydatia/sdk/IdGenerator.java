/*
 * Builds a session id from a prefix tag, the current epoch milliseconds and the tail of a random
 * UUID, so the result keeps the 36-character length of a UUID string.
 */
package ru.cydatia.sdk;

import android.os.Build;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

final class IdGenerator {
    @NotNull
    public static String generateSessionId() {
        String versionPart = String.join("", "4.11.5-ts".split("-")[0].split("\\."));
        String sdkTag = getSdkTag(versionPart);
        String timestampStr = String.valueOf(System.currentTimeMillis());
        // Example: "4.11.5-ts" gives "4115". With SDK_INT 33 the tag is "a411533-" (8 chars) and a
        // 13-digit timestamp follows, so the last 15 UUID characters complete the 36.
        String randomPart = UUID.randomUUID().toString().substring(sdkTag.length() + timestampStr.length());
        return sdkTag + timestampStr + randomPart;
    }

    @NotNull
    private static String getSdkTag(String versionPart) {
        return "a" + versionPart + Build.VERSION.SDK_INT + "-";
    }
}
