/*
 * Produces and caches device identifiers and hashes: a SHA-256 digest of the DRM unique ID, the
 * Android ID, the GSF ID read from a content provider and shown in hex, and a fixed-layout device
 * hash assembled from 3-character MD5 prefixes. Each cached getter computes on its first call and
 * stores the result in a static field; because a stored null is not treated as a hit, a failed
 * computation is retried on the next call. initDrmId fills the DRM cache eagerly and releases
 * initLatch when it finishes, whether or not the lookup succeeded. All hashes share hashMd5 and
 * toHexString, so they are lowercase hex unless MD5 is unavailable.
 */
package ru.cydatia.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.jetbrains.annotations.Contract;

@SuppressLint("DefaultLocale")
class DeviceIdentifiers {
    /**
     * Process-wide caches; null means either not yet computed or the last attempt failed.
     */
    @Nullable
    private static String drmIdCache;
    @Nullable
    private static String androidIdCache;
    @Nullable
    private static String deviceHashCache;
    @Nullable
    private static String gsfIdCache;

    /**
     * A count of one, so the single countDown in loadDrmId releases every waiter.
     */
    private static final CountDownLatch initLatch = new CountDownLatch(1);

    public static void initDrmId() {
        loadDrmId();
    }

    @Nullable
    public static String getDrmId() {
        if (drmIdCache != null) {
            return drmIdCache;
        }

        String id = computeDrmId();
        drmIdCache = id;
        return id;
    }



    @NonNull
    public static String getAndroidId(@NonNull Context context) {
        // Settings.Secure.getString can return null, in which case the lookup is repeated on the
        // next call.
        if (androidIdCache != null) {
            return androidIdCache;
        }

        String id = readAndroidId(context);
        androidIdCache = id;
        return id;
    }

    @Nullable
    public static String getDeviceHash(@NonNull Context context) {
        if (deviceHashCache != null) {
            return deviceHashCache;
        }

        String hash = buildDeviceHash(context);
        deviceHashCache = hash;
        return hash;
    }

    @NonNull
    public static String getDeviceId(@NonNull Context context) {
        // The device id is the Android ID itself.
        return getAndroidId(context);
    }

    @Nullable
    public static String getGsfId(@NonNull Context context) {
        if (gsfIdCache != null) {
            return gsfIdCache;
        }

        String id = getGsfIdFromProvider(context);
        gsfIdCache = id;
        return id;
    }

    public static String getSensorResolutionHash(@NonNull Sensor sensor) {
        // Unlike the prefixes in buildSensorHash, this returns the full 32-character MD5 of the
        // resolution's string form.
        return hashMd5(String.valueOf(sensor.getResolution()));
    }

    @SuppressLint("HardwareIds")
    public static String getSerialHash() {
        return hashMd5(Build.SERIAL);
    }

    @NonNull
    private static String buildSensorHash(@Nullable Sensor sensor) {
        if (sensor == null) {
            // A missing sensor becomes 21 zeros, the same length as the seven 3-character
            // prefixes, so later segments keep their offsets.
            return repeatZeros(3 * 7);
        }

        // The order of the seven prefixes fixes the layout of this 21-character segment.
        String nameHash = hashMd5(sensor.getName()).substring(0, 3);
        String vendorHash = hashMd5(String.valueOf(sensor.getVendor())).substring(0, 3);
        // %.10f is formatted in the root locale, so the decimal separator is always a dot.
        String rangeHash = hashMd5(String.format(Locale.ROOT, "%.10f", sensor.getMaximumRange())).substring(0, 3);
        String powerHash = hashMd5(String.format(Locale.ROOT, "%.10f", sensor.getPower())).substring(0, 3);
        String delayHash = hashMd5(String.valueOf(sensor.getMinDelay())).substring(0, 3);
        String resolutionHash = hashMd5(String.valueOf(sensor.getResolution())).substring(0, 3);
        String versionHash = hashMd5(String.valueOf(sensor.getVersion())).substring(0, 3);

        return nameHash + vendorHash + rangeHash + powerHash
                + delayHash + resolutionHash + versionHash;
    }

    @SuppressLint("HardwareIds")
    @NonNull
    private static String readAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }

    @SuppressLint("HardwareIds")
    @Nullable
    private static String buildDeviceHash(@NonNull Context context) {
        try {
            StringBuilder deviceHash = new StringBuilder();
            // Layout: eight Build fields at 3 characters each (24), then two sensor segments (42),
            // then 3 for disk size, 69 characters in all.
            deviceHash.append(hashMd5(Build.BOARD).substring(0, 3));
            deviceHash.append(hashMd5(Build.BRAND).substring(0, 3));
            deviceHash.append(hashMd5(Build.DEVICE).substring(0, 3));
            deviceHash.append(hashMd5(Build.HARDWARE).substring(0, 3));
            deviceHash.append(hashMd5(Build.MANUFACTURER).substring(0, 3));
            deviceHash.append(hashMd5(Build.MODEL).substring(0, 3));
            deviceHash.append(hashMd5(Build.PRODUCT).substring(0, 3));
            deviceHash.append(hashMd5(Build.SERIAL).substring(0, 3));

            Sensor accelerometer = null;
            Sensor gyroscope = null;
            try {
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    deviceHash.append(buildSensorHash(accelerometer));
                    deviceHash.append(buildSensorHash(gyroscope));
                } else {
                    // Without a sensor manager both sensor segments are padded with zeros, so the
                    // disk segment stays at the same offset.
                    deviceHash.append(repeatZeros(3 * 7 * 2));
                }
            } catch (Exception e) {
                deviceHash.append(repeatZeros(3 * 7 * 2));
            }

            try {
                deviceHash.append(hashMd5(
                        String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes())
                ).substring(0, 3));
            } catch (Exception e) {
                // If the disk size cannot be read, "000" keeps the length at 69.
                deviceHash.append(repeatZeros(3));
            }

            return deviceHash.toString();
        } catch (Exception e) {
            // Any failure outside the inner try blocks discards the partial hash, and the null
            // result is retried on the next call.
            Logger.logException("Cannot generate device_hash", e);
            return null;
        }
    }

    public static String getSensorPowerHash(@NonNull Sensor sensor) {
        // The full 32-character MD5 of the power formatted to ten decimal places.
        return hashMd5(String.format("%.10f", sensor.getPower()));
    }

    public static String getSensorMaxRangeHash(@NonNull Sensor sensor) {
        // The full 32-character MD5 of the maximum range formatted to ten decimal places.
        return hashMd5(String.format("%.10f", sensor.getMaximumRange()));
    }

    private static void loadDrmId() {
        try {
            drmIdCache = computeDrmId();
        } finally {
            // Counting down in finally releases waiters even if the lookup throws.
            initLatch.countDown();
        }
    }

    @Nullable
    private static String computeDrmId() {
        try {
            // The UUID is built from two fixed long halves and selects the DRM scheme MediaDrm
            // opens; if the scheme is unsupported the constructor throws, which the outer catch
            // turns into null.
            UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
            // try-with-resources releases the MediaDrm session on every path.
            try (MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID)) {
                byte[] id = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                // SHA-256 gives 32 bytes, so the result is 64 hex characters.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(id);

                return toHexString(messageDigest.digest());
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void startBackgroundInit() {
        TaskRunner.execute(new InitRunnable());
    }

    private static String hashMd5(String value) {
        MessageDigest messageDigest;
        try {
            // The fallback is the decimal hashCode, which can be negative and differs in form from
            // the 32-character hex of the normal path.
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // fall back to the string's hash code when MD5 is unavailable
            return String.valueOf(value.hashCode());
        }
        // getBytes uses the platform's default charset.
        messageDigest.update(value.getBytes());
        return toHexString(messageDigest.digest());
    }

    @NonNull
    @Contract("_ -> new")
    private static String toHexString(@NonNull byte[] bytes) {
        char[] HEX_CHARS = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension: byte -1 becomes 255, giving "ff", whereas unmasked, v
            // >>> 4 would produce an index far past the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    @NonNull
    private static String repeatZeros(int count) {
        // A new char array is filled with NUL characters, and each is replaced by '0', so 3 gives
        // "000" and 0 gives "".
        return new String(new char[count]).replace("\0", "0");
    }

    @Nullable
    private static String getGsfIdFromProvider(@NonNull Context context) {
        try {
            Uri gsfUri = Uri.parse("content://com.google.android.gsf.gservices");
            String[] keys = { "android_id" };
            // The key is passed as the selection arguments of the provider query.
            Cursor cursor = context.getContentResolver().query(gsfUri, null, null, keys, null);

            if (cursor == null) {
                return null;
            }

            // Needs at least one row and two columns; the id is read from the second column as a
            // decimal string.
            if (cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                try {
                    String idDecimal = cursor.getString(1);
                    cursor.close();
                    // Decimal to hex: "255" becomes "ff", and "-1" becomes "ffffffffffffffff"; a
                    // null or non-numeric value makes parseLong throw NumberFormatException, which
                    // returns null.
                    return Long.toHexString(Long.parseLong(idDecimal));
                } catch (NumberFormatException e) {
                    cursor.close();
                    return null;
                }
            }

            // Reached when the cursor has no row or fewer than two columns.
            cursor.close();
        } catch (Exception e) {
            // ignored
        }

        return null;
    }
}
