/*
 * Runs a fixed series of local checks for debugging and hooking and returns the names of those
 * that fire as a JSONArray. Sources are /proc entries for this process and the TCP table, a
 * freshly thrown stack trace, loopback ports, running services, the app's debuggable flag, the
 * attached debugger and the global ADB setting. Each check catches its own exceptions and reports
 * false or an empty set, so one failing source does not hide the others. Most hits also call
 * SessionLabels.enable, and the whole list goes to SessionLabels.addLabels before it is returned.
 */
package ru.cydatia.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.provider.Settings;
import android.system.Os;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;

/**
 * Inspects the device for debugging, instrumentation, and hooking indicators.
 */
class SecurityChecks {

    private final Context context;
    /**
     * Cache for isAdbEnabled; null means not yet read, and it lasts only as long as this instance.
     */
    private Boolean adbEnabled = null;

    public SecurityChecks(Context context) {
        this.context = context;
    }

    @NonNull
    private Set<String> findHookLibraries() {
        HashSet<String> instrLibs = new HashSet<>();
        try {
            // Each mapping line is matched in lowercase, and the set keeps each library name once
            // however many regions mention it.
            String ownProcMaps = "/proc/" + android.os.Process.myPid() + "/maps";
            BufferedReader reader = new BufferedReader(new FileReader(ownProcMaps));
            String rawLine;
            while ((rawLine = reader.readLine()) != null) {
                String line = rawLine.toLowerCase(Locale.ROOT);
                if (line.contains("substrate")) {
                    instrLibs.add("substrate");
                }
                if (line.contains("xposed")) {
                    instrLibs.add("xposed");
                }
                if (line.contains("frida")) {
                    instrLibs.add("frida");
                }
            }
            // If reading fails part-way, the names found so far are still returned.
            reader.close();

        } catch (Exception ignored) {
        }
        return instrLibs;
    }


    public static class TcpEntry {
        public int index;
        public long remoteAddress;
        public int state;

        /**
         * The fields are hexadecimal, so each is parsed with radix 16, e.g. a state field of 0A
         * gives 10.
         */
        public TcpEntry(String index, String remoteAddress, String state) {
            this.index = Integer.parseInt(index, 16);
            this.remoteAddress = Long.parseLong(remoteAddress, 16);
            this.state = Integer.parseInt(state, 16);
        }

        @Contract("_ -> new")
        public static @NonNull TcpEntry parse(@NonNull String[] tcpArray) {
            // Lines start with spaces, so splitting on non-word characters leaves an empty string
            // at [0], then the slot, local address and port, remote address and port, and state.
            return new TcpEntry(tcpArray[1], tcpArray[4], tcpArray[6]);
        }
    }

    private boolean detectAdbInEmulator() {
        try (BufferedReader file = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/tcp")), 1000)) {
            String line;
            // The first line is the column header and is skipped.
            file.readLine();
            ArrayList<TcpEntry> entries = new ArrayList<>();
            while ((line = file.readLine()) != null) {
                // A line that fails to parse throws, which ends the whole scan and returns false.
                String[] tcpString = line.split("\\W+");
                entries.add(TcpEntry.parse(tcpString));
            }
            file.close();
            // take the first entry with a zero address, then look for an entry
            // with a non-zero address and the same state
            int state = -1;
            for (TcpEntry entry : entries) {
                if (entry.remoteAddress == 0) {
                    state = entry.state;
                    break;
                }
            }
            if (state != -1) {
                for (TcpEntry entry : entries) {
                    if (entry.remoteAddress == 0 || entry.state != state) continue;
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean detectFridaPipes() {
        // lets check current process descriptors
        try {
            // Each open descriptor is an entry here; only symbolic links are read, and a null
            // listing leaves nothing to inspect.
            File[] fds = new File("/proc/self/fd").listFiles();
            if (fds == null) {
                return false;
            }
            for (File fd : fds) {
                if ((Os.lstat(fd.getAbsolutePath()).st_mode & android.system.OsConstants.S_IFMT)
                        == android.system.OsConstants.S_IFLNK) {
                    if (Os.readlink(fd.getAbsolutePath()).contains("linjector")) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean detectTracerPid() {
        try (BufferedReader file = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/status")), 1000)) {
            String line;
            while ((line = file.readLine()) != null) {
                // Matches the TracerPid status line; substring(10) skips the name and colon, e.g.
                // "TracerPid:\t1234" trims to 1234 and returns true, while a value of 0 returns
                // false.
                if (line.length() > 9 && line.substring(0, 9).equalsIgnoreCase("TracerPid")) {
                    return Integer.decode(line.substring(10).trim()) > 0;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean detectFridaServerPort() {
        // Each port is tried on loopback; a connection that opens counts as a hit and is closed by
        // try-with-resources, while a refusal moves on to the next port.
        int[] ports = new int[]{27047, 27042};
        for (int port : ports) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private boolean detectFridaService() {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Inspects at most 300 running services, matching their process names in lowercase.
            List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(300);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).process.toLowerCase(Locale.ROOT).contains("fridaserver")) return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean detectInstrumentation() {
        try {
            // Throwing and catching captures the current call stack.
            throw new Exception("Dummy exception");
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            int num = 0;
            for (StackTraceElement element : stackTraceElements) {
                // Two ZygoteInit frames, or any one of the named hook frames below, return true at
                // once.
                if (element.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    num++;
                    if (num == 2) {
                        return true;
                    }
                }
                if (element.getClassName().equals("com.saurik.substrate.MS$2") && element.getMethodName().equals("invoked")) {
                    return true;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge") && element.getMethodName().equals("main")) {
                    return true;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge") && element.getMethodName().equals("handleHookedMethod")) {
                    return true;
                }
            }
        }
        return false;
    }

    public JSONArray collectIndicators() {
        SessionLabels labels = SessionLabels.getInstance();
        JSONArray result = new JSONArray();
        // Checks run in this order, which is also the order of names in the array; adbInEmulator,
        // appDebuggable and adb are recorded without enabling labels.
        if (detectTracerPid()) {
            labels.enable();
            result.put("tracerPid");
        }
        if (detectAdbInEmulator()) {
            result.put("adbInEmulator");
        }
        if (detectInstrumentation()) {
            labels.enable();
            result.put("runningUnderInstrumentation");
        }
        Set<String> libs = findHookLibraries();
        for (String lib : libs) {
            labels.enable();
            result.put("lib_" + lib);
        }
        if (detectFridaService()) {
            labels.enable();
            result.put("fridaService");
        }
        if (detectFridaServerPort()) {
            labels.enable();
            result.put("fridaServer");
        }
        if (detectFridaPipes()) {
            labels.enable();
            result.put("fridaPipes");
        }
        // Only the debuggable flag and the debugger check share this catch, so a failure here
        // drops just those two.
        try {
            ApplicationInfo info = context.getApplicationInfo();
            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                result.put("appDebuggable");
            }
            if (Debug.isDebuggerConnected()) {
                labels.enable();
                result.put("debuggerConnected");
            }
        } catch (Exception ignored) {
        }
        if (isAdbEnabled()) {
            result.put("adb");
        }
        // Labels receive the complete list, including entries that did not enable them.
        labels.addLabels(result);
        return result;
    }

    public Boolean isAdbEnabled() {
        if (adbEnabled == null) {
            // A missing setting reads as 0; only a value of exactly 1 counts as enabled.
            int adbSetting = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            adbEnabled = adbSetting == 1;
        }
        return adbEnabled;
    }
}
