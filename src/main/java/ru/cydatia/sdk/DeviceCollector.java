/*
 * Builds one JSON object of device facts: boot time, telephony and Bluetooth values, disk and
 * memory sizes, JVM figures, root indicators and timestamps of a few system directories.
 * collectFingerprintData fills it in four blocks, each opened and closed by name on the shared
 * StepTimer instance. Most values are handed to JsonFieldUtils.putSafely together with a provider
 * object, while the memory, root and directory steps catch their own exceptions. The static read
 * methods expose the private getters outside the class, and putFileDate and putStatDate each write
 * either a date key or a matching error key.
 */
package ru.cydatia.sdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.system.Os;
import android.system.StructStat;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceCollector extends DataCollector {
    public DeviceCollector(Context context) {
        super(Cybertonica.Type.DEVICE, context);
    }

    @SuppressLint("MissingPermission")
    @NonNull
    @Override
    public JSONObject collectFingerprintData() throws JSONException {
        JSONObject data = new JSONObject();

        // Each startStep is paired with an endStep of the same name before the next block opens,
        // so the four blocks are timed one after another without overlap.
        StepTimer.getInstance().startStep("fp_device:block1");

        // Wall-clock now minus time since boot gives the boot moment in epoch milliseconds; for
        // example, now at 1,000,000 ms with 400,000 ms since boot gives 600,000.
        long bootTimestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        data.put("boot_t_ms", bootTimestamp);

        JsonFieldUtils.putSafely(
                "bluetoothDevice",
                data,
                new KindHandler(5)
        );

        // getSystemService may return null, which is why the telephony block below is guarded.
        TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service none of the ten telephony keys is written, so the result
        // simply lacks them.
        if (manager != null) {
            JsonFieldUtils.putSafely(
                "network_country_iso",
                data,
                new TelephonyInfoProvider(
                    manager,
                    10
                )
            );

            JsonFieldUtils.putSafely(
                "network_operator",
                data,
                new TelephonyInfoProvider(
                    manager,
                    2
                )
            );

            JsonFieldUtils.putSafely(
                "network_operator_name",
                data,
                new TelephonyInfoProvider(
                    manager,
                    0
                )
            );

            JsonFieldUtils.putSafely(
                "phone_type",
                data,
                new TelephonyInfoProvider(
                    manager,
                    3
                )
            );

            JsonFieldUtils.putSafely(
                "sim_country_iso",
                data,
                new TelephonyInfoProvider(
                    manager,
                    4
                )
            );

            JsonFieldUtils.putSafely(
                "sim_operator",
                data,
                new TelephonyInfoProvider(
                    manager,
                    5
                )
            );

            JsonFieldUtils.putSafely(
                "sim_operator_name",
                data,
                new TelephonyInfoProvider(
                    manager,
                    6
                )
            );

            JsonFieldUtils.putSafely(
                "sim_state",
                data,
                new TelephonyInfoProvider(
                    manager,
                    7
                )
            );

            JsonFieldUtils.putSafely(
                "icc_card",
                data,
                new TelephonyInfoProvider(
                    manager,
                    8
                )
            );

            JsonFieldUtils.putSafely(
                "phones_count",
                data,
                new TelephonyInfoProvider(
                    manager,
                    9
                )
            );
        }

        JsonFieldUtils.putSafely(
            "totalBytes",
            data,
            new KindHandler(6)
        );
        JsonFieldUtils.putSafely(
            "freeBytes",
            data,
            new KindHandler(7)
        );

        StepTimer.getInstance().endStep("fp_device:block1");

        StepTimer.getInstance().startStep("fp_device:block2");

        // If the activity service is missing, getMemoryInfo throws a NullPointerException that the
        // catch absorbs, leaving totalMemory and availMem (both byte counts) out of the result.
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        try {
            activityManager.getMemoryInfo(mi);
            data.put("totalMemory", mi.totalMem);
            data.put("availMem", mi.availMem);
        } catch (Exception ignored) {}

        Runtime runtime = Runtime.getRuntime();
        // Fails here rather than inside the four providers below, which all share this runtime
        // object.
        Objects.requireNonNull(runtime);

        JsonFieldUtils.putSafely(
                "availableProcessorsJVM",
                data,
                new RuntimeMetricsProvider(
                        runtime,
                        0
                )
        );

        JsonFieldUtils.putSafely(
                "freeMemoryJVM",
                data,
                new RuntimeMetricsProvider(
                        runtime,
                        1
                )
        );

        JsonFieldUtils.putSafely(
                "maxMemoryJVM",
                data,
                new RuntimeMetricsProvider(
                        runtime,
                        2
                )
        );

        JsonFieldUtils.putSafely(
                "totalMemoryJVM",
                data,
                new RuntimeMetricsProvider(
                        runtime,
                        3
                )
        );

        JsonFieldUtils.putSafely(
            "java_vm_version",
            data,
            new KindHandler(8)
        );

        StepTimer.getInstance().endStep("fp_device:block2");
        StepTimer.getInstance().startStep("fp_device:block3");

        // Only JSONException is caught, so any other exception from ConfigLoader leaves
        // collectFingerprintData.
        try {
            data.put("rooted", ConfigLoader.getConfig().isRooted());
            data.put("rootedTags", ConfigLoader.getConfig().getRootedTags());
            data.put("busybox", ConfigLoader.getConfig().hasBusybox());
        } catch (JSONException ignored) {}

        StepTimer.getInstance().endStep("fp_device:block3");
        StepTimer.getInstance().startStep("fp_device:block4");

        // Each call writes prefix + "Last" + attr + "Date", such as cacheLastModifyDate, or the
        // same key ending in "DateError"; the paired /data/cache and /data calls differ in attr,
        // so their keys do not collide.
        putFileDate("/cache", "Modify", data, "cache");
        putFileDate("/data/cache", "Modify", data, "dataCache");
        putFileDate("/data/cache", "Access", data, "dataCache");
        putFileDate("/data", "Modify", data, "data");
        putFileDate("/data", "Access", data, "data");

        StepTimer.getInstance().endStep("fp_device:block4");

        return data;
    }

    /**
     * The declared exceptions are unchecked, so callers of the read wrappers below are not forced
     * to catch them but may still receive them.
     */
    private static String getSimState(TelephonyManager manager) throws NullPointerException, SecurityException {
        return String.valueOf(manager.getSimState());
    }

    private static String getHasIccCard(TelephonyManager manager) throws NullPointerException, SecurityException {
        return String.valueOf(manager.hasIccCard());
    }

    private static String getPhoneCount(TelephonyManager manager) throws NullPointerException, SecurityException {
        return String.valueOf(manager.getPhoneCount());
    }

    /**
     * Returns null when the device has no default Bluetooth adapter.
     */
    private static String getBluetoothName() throws NullPointerException, SecurityException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            return adapter.getName();
        }
        return null;
    }

    /**
     * Size of the filesystem holding the data directory, as a decimal string of bytes.
     */
    private static String getTotalDiskBytes() throws NullPointerException, SecurityException {
        return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
    }

    /**
     * getFreeBytes counts blocks reserved for the system as free, unlike getAvailableBytes.
     */
    private static String getFreeDiskBytes() throws NullPointerException, SecurityException {
        return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getFreeBytes());
    }

    private static String getVmVersion() throws NullPointerException, SecurityException {
        // Null if the property is not set.
        return System.getProperty("java.vm.version");
    }

    private static String getPhoneType(TelephonyManager manager) throws NullPointerException, SecurityException {
        return String.valueOf(manager.getPhoneType());
    }

    /**
     * The public read methods only delegate to the private getters and add no null or exception
     * handling of their own.
     */
    public static String readPhoneType(TelephonyManager manager) {
        return getPhoneType(manager);
    }

    public static String readVmVersion() {
        return getVmVersion();
    }

    public static String readHasIccCard(TelephonyManager manager) {
        return getHasIccCard(manager);
    }

    public static String readTotalDiskBytes() {
        return getTotalDiskBytes();
    }

    public static String readFreeDiskBytes() {
        return getFreeDiskBytes();
    }

    public static String readPhoneCount(TelephonyManager manager) {
        return getPhoneCount(manager);
    }

    public static String readBluetoothName() {
        return getBluetoothName();
    }

    public static String readSimState(TelephonyManager manager) {
        return getSimState(manager);
    }

    /**
     * Reads a timestamp with the stat system call and stores it formatted by formatDate; "Modify"
     * and "Access" are the only attributes it accepts.
     */
    @RequiresApi(api = 21)
    public static void putFileDate(String path, String attr, JSONObject data, String prefix) throws JSONException {
        try {
            // Os.stat throws ErrnoException for a missing or unreadable path; the catch below
            // records its message under the error key.
            StructStat structStat = Os.stat(path);
            long time;
            if ("Modify".equals(attr)) {
                // st_mtime and st_atime are in seconds since the epoch, which formatDate scales to
                // milliseconds.
                time = structStat.st_mtime;
            } else if ("Access".equals(attr)) {
                time = structStat.st_atime;
            } else {
                // Any other attr, for example "Change", yields cacheLastChangeDateError and no
                // date key.
                data.put(prefix + "Last" + attr + "DateError", "unsupported attr: " + attr);
                return;
            }
            String dateString = formatDate(time);
            data.put(prefix + "Last" + attr + "Date", dateString);
        } catch (Exception ex) {
            data.put(prefix + "Last" + attr + "DateError", ex.getMessage());
        }
    }

    /**
     * Runs the external stat command and copies the first matching line of its output instead of
     * calling stat directly; on any miss it writes the error key with both output streams.
     */
    public static void putStatDate(String path, String attr, JSONObject data, String prefix) throws JSONException {
        try {
            String[] command = {"stat", path};
            Process proc = Runtime.getRuntime().exec(command);

            Scanner scanner = new Scanner(proc.getInputStream());
            StringBuilder output = new StringBuilder();
            String line;
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();
                output.append(line).append("\\n");
                // A line mentioning "Uid" is skipped even if it also contains attr, so only a line
                // that carries the timestamp itself is taken.
                if (line.contains(attr) && !line.contains("Uid")) {
                    // Removes the label, so "Modify: X" is stored as "X".
                    String lastDate = line.replace(attr + ": ", "");
                    data.put(prefix + "Last" + attr + "Date", lastDate);
                    // On success the process is destroyed at once and its error stream is never
                    // read.
                    proc.destroy();
                    return;
                }
            }

            // Standard error is read only after standard output has been exhausted without a
            // match.
            Scanner errorScanner = new Scanner(proc.getErrorStream());
            StringBuilder error = new StringBuilder();
            while (errorScanner.hasNextLine()) {
                error.append(errorScanner.nextLine()).append("\\n");
            }
            proc.destroy();

            // The stored message includes the whole captured output, so the cause of a miss can be
            // read from the data.
            data.put(prefix + "Last" + attr + "DateError", "no '" + attr + "' in output: " + output + ", stderr: " + error);
        } catch (IOException | JSONException ex) {
            // IOException covers a command that could not be started.
            data.put(prefix + "Last" + attr + "DateError", ex.getMessage());
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static String formatDate(long epoch) {
        // A fresh formatter per call means no SimpleDateFormat instance is shared between threads;
        // Locale.US keeps ASCII digits, and Z appends the default zone's offset, such as +0300.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        // Converts seconds to milliseconds; for example, 1 becomes 1000.
        Date createdAt = new Date(epoch * 1000);
        return sdf.format(createdAt);
    }
}
