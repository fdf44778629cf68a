/*
 * Gathers network details. Fingerprint data holds only the first non-loopback IPv4 address found
 * on the device's interfaces. Tracking data needs ACCESS_NETWORK_STATE and describes the active
 * connection: VPN state, subtype, roaming, Wi-Fi security and a per-type object from
 * describeNetwork. For mobile networks, that object is filled by JsonFieldUtils.put with
 * TelephonyProvider and TelephonyInfoProvider objects. Wi-Fi details and security also need
 * ACCESS_WIFI_STATE and are left out without it. The static ...Of helpers give other classes
 * access to the private label methods.
 */
package ru.cydatia.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.json.JSONException;
import org.json.JSONObject;

class NetworkInfoCollector extends DataCollector {

    private static String getRoamingLabel(TelephonyManager manager) throws NullPointerException, SecurityException {
        // Returns "true" or "false" as text; the declared runtime exceptions pass through to the
        // caller.
        return String.valueOf(manager.isNetworkRoaming());
    }

    /**
     * Static entry point to the private getDataStateLabel for code holding a collector.
     */
    public static String dataStateLabelOf(NetworkInfoCollector collector, TelephonyManager manager) {
        return collector.getDataStateLabel(manager);
    }

    /**
     * Static entry point to the private getDataActivityLabel; an unknown activity value yields
     * "none".
     */
    public static String dataActivityLabelOf(NetworkInfoCollector collector, TelephonyManager manager) {
        return collector.getDataActivityLabel(manager);
    }

    @Override
    public Object collectFingerprintData() throws JSONException {
        JSONObject networkData = new JSONObject();
        // When no address is found the value is null, and org.json's put with null removes the
        // key, leaving an empty object.
        networkData.put("ip", getLocalIpAddress());
        return networkData;
    }

    @Override
    public JSONObject collectTrackingData() throws JSONException {
        // Without the permission this returns null rather than an object with connected set to
        // false.
        if (!SdkUtils.hasPermission(getContext(), Manifest.permission.ACCESS_NETWORK_STATE)) {
            return null;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        JSONObject networkData = new JSONObject();
        // A network that exists but is not connected is reported the same way as no network: only
        // connected=false.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            networkData.put("connected", true);
            networkData.put("networksCount", connectivityManager.getAllNetworks().length);
            // The TYPE_VPN entry is used when present; a null result counts as not connected to a
            // VPN.
            NetworkInfo vpnState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (vpnState != null) {
                networkData.put("isConnectedToVpn", vpnState.isConnectedOrConnecting());
            } else {
                networkData.put("isConnectedToVpn", false);
            }

            // A second VPN check, via the transports of the active network; null capabilities give
            // false.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            networkData.put("isVpnTransportActive", networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            networkData.put("extraInfo", activeNetworkInfo.getExtraInfo());
            networkData.put("subtype", activeNetworkInfo.getSubtypeName());
            networkData.put("roaming", activeNetworkInfo.isRoaming());
            networkData.put("activeNetwork", describeNetwork(activeNetworkInfo));
            // Security is looked up only when the type name is WIFI; other types get no
            // wifiSecurity key.
            if (activeNetworkInfo.getTypeName().equals("WIFI")) {
                networkData.put("wifiSecurity", getWifiSecurity());
            }
        } else {
            networkData.put("connected", false);
        }
        return networkData;
    }

    @NonNull
    @Contract(pure = true)
    private String getDataActivityName(int state) {
        // DATA_ACTIVITY_NONE and any unrecognised value both map to "none", so this never returns
        // null.
        switch (state) {
            case TelephonyManager.DATA_ACTIVITY_IN:
                return "in";
            case TelephonyManager.DATA_ACTIVITY_OUT:
                return "out";
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                return "inout";
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
                return "dormant";
            case TelephonyManager.DATA_ACTIVITY_NONE:
            default:
                return "none";
        }
    }

    @Nullable
    private static String getLocalIpAddress() {
        try {
            // Interfaces and their addresses are walked in enumeration order and the first match
            // wins, so with several IPv4 addresses the result depends on that order.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr != null && sAddr.indexOf(':') < 0;
                        if (isIPv4) return sAddr;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // Reached when no interface yields a match or when any exception ended the search.
        return null;
    }

    @Nullable
    private String getWifiSecurity() {
        if (!SdkUtils.hasPermission(getContext(), Manifest.permission.ACCESS_WIFI_STATE)) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        @SuppressLint("MissingPermission") List<ScanResult> mScanResults = wifiManager.getScanResults();
        // Finds the current network's security by matching its SSID against the latest scan
        // results.
        @SuppressLint("MissingPermission") String currentConnectionSsid = wifiManager.getConnectionInfo().getSSID();
        @SuppressLint("MissingPermission") String wifiSecurity;
        if (mScanResults == null) {
            wifiSecurity = "Unknown";
        } else {
            wifiSecurity = "Unknown";
            for (ScanResult mScanResult : mScanResults) {
                String scanResultSsid = mScanResult.SSID;
                // SSIDs match either as given or with double quotes removed, since getSSID wraps
                // names that decode as UTF-8 in quotes. For example, "\"Home\"" matches a scan
                // SSID of Home.
                if (currentConnectionSsid.equals(scanResultSsid)
                        || currentConnectionSsid.replace("\"", "").equals(scanResultSsid.replace("\"", ""))) {
                    final String capabilities = mScanResult.capabilities;
                    // WPA2 is tested before WPA because any capabilities string containing WPA2
                    // also contains WPA. A matched network with none of the three labels is FREE;
                    // when no scan result matches, the value stays Unknown.
                    if (capabilities.contains("WPA2")) {
                        wifiSecurity = "WPA2";
                    } else if (capabilities.contains("WPA")) {
                        wifiSecurity = "WPA";
                    } else if (capabilities.contains("WEP")) {
                        wifiSecurity = "WEP";
                    } else {
                        wifiSecurity = "FREE";
                    }
                    // Only the first scan result whose SSID matches is used.
                    break;
                }
            }
        }
        return wifiSecurity;
    }

    @Nullable
    private Object describeNetwork(@NonNull NetworkInfo activeNetworkInfo) throws JSONException {
        // Only Wi-Fi and mobile types get a details object; any other type returns null, which
        // removes the activeNetwork key.
        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI: {
                JSONObject networkState = new JSONObject();
                putWifiDetails(networkState);
                return networkState;
            }
            case ConnectivityManager.TYPE_MOBILE: {
                JSONObject mobileState = new JSONObject();
                putPhoneState(mobileState);
                return mobileState;
            }
            default: {
                return null;
            }
        }
    }

    private void putPhoneState(JSONObject networkData) {
        TelephonyManager phoneManager =
                (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Each field is written through JsonFieldUtils.put from a provider built with the phone
        // manager and an index of 0 or 1 within its provider type.
        JsonFieldUtils.put("connectionState", networkData, new TelephonyProvider(this, phoneManager, 0));
        JsonFieldUtils.put("dataActivity", networkData, new TelephonyProvider(this, phoneManager, 1));
        JsonFieldUtils.put("operator", networkData, new TelephonyInfoProvider(phoneManager, 0));
        JsonFieldUtils.put("isNetworkRoaming", networkData, new TelephonyInfoProvider(phoneManager, 1));
    }

    private String getDataStateLabel(TelephonyManager manager) throws NullPointerException, SecurityException {
        // The declared exceptions pass through; an unrecognised state gives a null label.
        int state = manager.getDataState();
        return getDataStateName(state);
    }

    private void putWifiDetails(JSONObject networkState) throws JSONException {
        if (!SdkUtils.hasPermission(getContext(), Manifest.permission.ACCESS_WIFI_STATE)) {
            return;
        }
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // getIpAddress returns the IPv4 address packed into an int, so this ip is a number, not
        // dotted text as in the fingerprint data.
        networkState.put("speed", wifiInfo.getLinkSpeed());
        networkState.put("ip", wifiInfo.getIpAddress());
        networkState.put("bssid", wifiInfo.getBSSID());
        networkState.put("ssid", wifiInfo.getSSID());
        networkState.put("networkId", wifiInfo.getNetworkId());
        networkState.put("isP2pSupported", wifiManager.isP2pSupported());
        networkState.put("isScanAlwaysAvailable", wifiManager.isScanAlwaysAvailable());
    }

    private String getDataActivityLabel(TelephonyManager manager) throws NullPointerException, SecurityException {
        int state = manager.getDataActivity();
        return getDataActivityName(state);
    }

    @Nullable
    @Contract(pure = true)
    private String getDataStateName(int state) {
        // Unlike getDataActivityName, an unrecognised state gives null here instead of a default
        // label.
        switch (state) {
            case TelephonyManager.DATA_CONNECTED:
                return "connected";
            case TelephonyManager.DATA_CONNECTING:
                return "connecting";
            case TelephonyManager.DATA_SUSPENDED:
                return "suspended";
            case TelephonyManager.DATA_DISCONNECTED:
                return "disconnected";
            default:
                return null;
        }
    }

    public NetworkInfoCollector(Context context) {
        super(Cybertonica.Type.NETWORK, context);
    }

    /**
     * Static entry point to the private getRoamingLabel; its exceptions pass through.
     */
    public static String roamingLabelOf(TelephonyManager manager) {
        return getRoamingLabel(manager);
    }
}
