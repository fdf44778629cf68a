/*
 * Builds a JSON array of emulator hints: one named tag per Build field group that matches a known
 * pattern, then a file: tag for each listed device path that exists; an empty array means nothing
 * matched.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.json.JSONArray;

/**
 * Emulator indicators from the Build fields and from files only emulators have.
 */
class EmulatorDetector {

    public static JSONArray collectTags(Context context) {
        JSONArray tags = new JSONArray();
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.FINGERPRINT.contains("sdk_gphone")) {
            tags.put("fingerprint");
        }
        if (Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.MODEL.contains("google_sdk")) {
            tags.put("model");
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            tags.put("manufacturer");
        }
        // Hardware needs an exact goldfish or ranchu, but vbox86 only as a substring.
        if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu") || Build.HARDWARE.contains("vbox86")) {
            tags.put("hardware");
        }
        if (Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator") || Build.PRODUCT.contains("simulator")
                || Build.PRODUCT.contains("vbox86p")) {
            tags.put("product");
        }
        // Both brand and device must start with generic; either alone adds nothing.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            tags.put("brand");
        }
        String[] files = {"/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd"};
        for (String path : files) {
            if (new File(path).exists()) {
                // The path is kept in the tag, e.g. file:/dev/qemu_pipe, so several files give
                // several tags.
                tags.put("file:" + path);
            }
        }
        return tags;
    }
}
