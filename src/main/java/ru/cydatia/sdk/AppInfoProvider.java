/*
 * Builds a JSON snapshot of the host app for the fingerprint: a signing-certificate hash, a clone
 * heuristic, the installer package, the files directory, developer-tool and emulator indicators,
 * and fields from the app's ApplicationInfo and PackageInfo. collectFingerprintData fills one
 * JSONObject in order. The later sections each sit in their own try, so a failure there drops only
 * that section's remaining keys and is logged, while everything already put is still returned. The
 * private helpers fall back to "unknown" or false on the failures they catch.
 */
package ru.cydatia.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppInfoProvider extends DataCollector {
    public AppInfoProvider(Context context) {
        super(Cybertonica.Type.CYBERTONICA_INFO, context);
    }


    @androidx.annotation.NonNull
    @SuppressLint("PackageManagerGetSignatures")
    private String computeSignatureHash() {
        String packageName = getContext().getPackageName();
        String result = "";
        try {
            // GET_SIGNING_CERTIFICATES and SigningInfo need API 28 or later. With several signers
            // the current APK signers are hashed; otherwise the certificate history is hashed,
            // which after key rotation also holds the earlier certificates.
            SigningInfo signingInfo = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            Signature[] signatures;
            if (signingInfo.hasMultipleSigners()) {
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = signingInfo.getSigningCertificateHistory();
            }
            // Each pass overwrites result, so only the last signature's hash is returned. An empty
            // array leaves result as "" and the method returns "".
            for (Signature sig : signatures) {
                // "SHA" gives a 20-byte SHA-1 digest, which Base64 encodes to 28 characters.
                // Base64.DEFAULT appends a newline, which the trim on return removes.
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(sig.toByteArray());
                result = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException nameNotFoundException) {
            // Either caught failure yields the literal "unknown", which the trim leaves unchanged.
            result = "unknown";
        }
        return result.trim();
    }

    @androidx.annotation.NonNull
    private String getInstallerStore() {
        try {
            String packageName = getContext().getPackageName();
            // Null when no installer package is recorded for the app, for example after a
            // sideloaded install. That case and any exception both fall through to "unknown".
            String installerStore = getContext().getPackageManager().getInstallerPackageName(packageName);
            if (installerStore != null) {
                return installerStore;
            }
        } catch (Exception ex) {
            Logger.logException("Cannot get store", ex);
        }
        return "unknown";
    }

    // Heuristic: cloning tools usually relocate the files dir to a path with extra dots or a "999" user id.
    private boolean isAppCloned() {
        try {
            String dataDir = getContext().getFilesDir().getPath();
            String packageName = getContext().getPackageName();
            // Example: "/data/user/0/com.example.app/files" splits into 3 dot-separated parts and
            // "com.example.app" into 3, so the directory is not flagged. Any extra dot anywhere in
            // the path makes dataLength larger and flags it. Any "999" substring in the path also
            // flags it.
            int dataLength = dataDir.split("\\.").length;
            int packageLength = packageName.split("\\.").length;
            return dataDir.contains("999") || dataLength > packageLength;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Object collectFingerprintData() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("platform", "android");
        result.put("version", "4.11.5-ts");
        result.put("signature", computeSignatureHash());
        result.put("isAppCloned", isAppCloned());
        result.put("store", getInstallerStore());
        result.put("filesDir", getContext().getFilesDir().getPath());
        try {
            // A new SecurityChecks is built on every call. An exception from it drops both
            // devTools and isAdbActive.
            SecurityChecks checks = new SecurityChecks(getContext());
            result.put("devTools", checks.collectIndicators());
            result.put("isAdbActive", checks.isAdbEnabled());
        } catch (Exception e) {
            Logger.logException("Cannot check dev tools", e);
        }
        try {
            JSONArray tags = EmulatorDetector.collectTags(getContext());
            // isSimulator is true exactly when at least one emulator tag was collected. Only
            // JSONException is caught here, so any other exception from collectTags leaves
            // collectFingerprintData.
            result.put("isSimulator", tags.length() > 0);
            result.put("emulatorTags", tags);
        } catch (JSONException ex) {
            Logger.logException("Cannot check emulator", ex);
        }
        try {
            ApplicationInfo info = getContext().getApplicationInfo();
            result.put("backupAgentName", info.backupAgentName);
            result.put("className", info.className);
            result.put("processName", info.processName);
            result.put("publicSourceDir", info.publicSourceDir);
            result.put("sourceDir", info.sourceDir);
            result.put("targetSdkVersion", info.targetSdkVersion);
            result.put("taskAffinity", info.taskAffinity);
            result.put("uid", info.uid);
            // labelRes 0 means the label is not a resource, so nonLocalizedLabel is used. If that
            // is also null, toString throws and the catch also drops the later appName,
            // minSdkVersion and storageUuid keys.
            String appName = info.labelRes == 0
                    ? info.nonLocalizedLabel.toString()
                    : getContext().getString(info.labelRes);
            result.put("appName", appName);
            result.put("minSdkVersion", info.minSdkVersion);
            result.put("storageUuid", info.storageUuid);
        } catch (Exception ex) {
            Logger.logException("Cannot get appInfo", ex);
        }
        try {
            String packageName = getContext().getPackageName();
            // Flags 0 request only the basic PackageInfo fields read below.
            PackageInfo pkgInfo = getContext().getPackageManager().getPackageInfo(packageName, 0);
            result.put("firstInstallTime", pkgInfo.firstInstallTime);
            result.put("lastUpdateTime", pkgInfo.lastUpdateTime);
            result.put("sharedUserLabel", pkgInfo.sharedUserLabel);
            result.put("versionCode", pkgInfo.versionCode);
            result.put("packageName", pkgInfo.packageName);
            result.put("sharedUserId", pkgInfo.sharedUserId);
            result.put("versionName", pkgInfo.versionName);
        } catch (Exception ex) {
            Logger.logException("Cannot get packageInfo", ex);
        }
        return result;
    }
}
