/*
 * Runs device root checks: each static check reads a fixed file, system property, mount table or
 * installed package and returns a boolean, with unreadable sources counted as false. getRootedTags
 * walks every index of TAGS, asks a NetworkStateChecker built with that index, and puts the tag at
 * that index when it answers true; hasBusybox runs the busybox check directly.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Root indicators of the device. Each check has its own tag; getRootedTags lists the tags whose
 * check holds.
 */
class ConfigStore {

    /**
     * Every static check below has this shape, so each can stand in as a method reference.
     */
    public interface ContextPredicate {
        boolean check(Context context);
    }

    /**
     * Each directory ends in a slash because binaryExists appends the name directly, e.g.
     * /system/xbin/ plus su gives /system/xbin/su.
     */
    private static final String[] BIN_DIRS = {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/",
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/vendor/bin/"};
    /**
     * Position i is both the tag put in the result and the index given to NetworkStateChecker, so
     * reordering entries changes which tag each index reports.
     */
    private static final String[] TAGS = {"su_binary", "test_keys", "root_manager", "root_cloak",
            "dangerous_apps", "dangerous_props", "rw_system", "busybox", "superuser_apk", "magisk",
            "selinux_permissive", "xposed_bridge", "kernelsu", "unlocked_bootloader"};

    private final Context context;

    public ConfigStore(Context context) {
        this.context = context;
    }

    public JSONArray getRootedTags() {
        JSONArray items = new JSONArray();
        for (int i = 0; i < TAGS.length; i++) {
            if (new NetworkStateChecker(i).check(context)) {
                items.put(TAGS[i]);
            }
        }
        return items;
    }

    public boolean hasBusybox() {
        return checkBusybox(context);
    }

    // su binary on one of the usual paths
    public static boolean checkSuBinary(Context context) {
        // Looks for su in each BIN_DIRS entry; the context is unused.
        return binaryExists("su");
    }

    // a build signed with test keys
    public static boolean checkTestKeys(Context context) {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    // root manager apps
    public static boolean checkRootManager(Context context) {
        // True as soon as any one listed package is installed.
        return anyInstalled(context, "com.topjohnwu.magisk", "eu.chainfire.supersu",
                "com.noshufou.android.su", "com.koushikdutta.superuser", "com.thirdparty.superuser",
                "com.yellowes.su");
    }

    // apps that hide root
    public static boolean checkRootCloak(Context context) {
        return anyInstalled(context, "com.devadvance.rootcloak", "com.devadvance.rootcloakplus",
                "de.robv.android.xposed.installer", "com.saurik.substrate", "com.amphoras.hidemyroot");
    }

    // apps that need root to patch others
    public static boolean checkDangerousApps(Context context) {
        return anyInstalled(context, "com.koushikdutta.rommanager", "com.dimonvideo.luckypatcher",
                "com.chelpus.lackypatch", "com.ramdroid.appquarantine");
    }

    // debuggable or insecure system properties
    public static boolean checkDangerousProps(Context context) {
        // Either property alone is enough; an unset property matches neither value.
        return "1".equals(SystemProperties.get("ro.debuggable")) || "0".equals(SystemProperties.get("ro.secure"));
    }

    // system partitions mounted writable
    public static boolean checkRwSystem(Context context) {
        List<String> paths = Arrays.asList("/system", "/system/bin", "/system/xbin", "/vendor", "/sbin");
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A /proc/mounts line is device, mount point, type, options; e.g. /dev/block/dm-0
                // /system ext4 rw,seclabel 0 0 matches because the mount point is listed and rw is
                // an exact option, while ro does not match.
                String[] parts = line.split(" ");
                // The length check skips short lines before parts[3] is read.
                if (parts.length > 3 && paths.contains(parts[1]) && Arrays.asList(parts[3].split(",")).contains("rw")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // A missing or unreadable mount table counts as not writable.
        return false;
    }

    // busybox binary
    public static boolean checkBusybox(Context context) {
        return binaryExists("busybox");
    }

    // Superuser app dropped into the system partition
    public static boolean checkSuperuserApk(Context context) {
        return new File("/system/app/Superuser.apk").exists();
    }

    // Magisk files
    public static boolean checkMagisk(Context context) {
        return new File("/sbin/.magisk").exists() || new File("/data/adb/magisk").exists();
    }

    // SELinux not enforcing
    public static boolean checkSelinuxPermissive(Context context) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/fs/selinux/enforce"))) {
            // The file's first line is 0 when not enforcing; 1, an empty file or a read error
            // gives false.
            return "0".equals(reader.readLine());
        } catch (Exception e) {
            return false;
        }
    }

    // Xposed bridge in the framework
    public static boolean checkXposedBridge(Context context) {
        return new File("/system/framework/XposedBridge.jar").exists();
    }

    // KernelSU or APatch files
    public static boolean checkKernelsu(Context context) {
        return new File("/data/adb/ksu").exists() || new File("/data/adb/ap").exists();
    }

    // unlocked bootloader
    public static boolean checkUnlockedBootloader(Context context) {
        // Only the orange boot state counts; other states and an unset property give false.
        return "orange".equals(SystemProperties.get("ro.boot.verifiedbootstate"));
    }

    private static boolean binaryExists(String name) {
        for (String dir : BIN_DIRS) {
            if (new File(dir + name).exists()) return true;
        }
        return false;
    }

    private static boolean anyInstalled(Context context, String... packages) {
        PackageManager manager = context.getPackageManager();
        for (String name : packages) {
            try {
                // Flags 0 asks only whether the package exists; NameNotFoundException means absent
                // and the loop moves on, while other exceptions escape.
                manager.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}
