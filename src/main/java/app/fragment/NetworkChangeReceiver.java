/*
 * Turns screen-on and connectivity broadcasts into two abstract callbacks. A network change is
 * reported only when the connection is lost or its identity differs from the last one seen.
 * onReceive ignores the sticky replay sent at registration, sends screen-on to onScreenOn, and for
 * any other broadcast reads the active NetworkInfo and passes it to onNetworkInfo. onNetworkInfo
 * and isNetworkChanged share the cached networkInfo, wifiInfo and stateKnown fields, which
 * unregister resets so the next registration starts fresh.
 */
package app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnetec.platform.log.ZLog;

public abstract class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Last connected network seen. It is null after a disconnect, so the next connection always
     * counts as a change.
     */
    public NetworkInfo networkInfo = null;
    public WifiInfo wifiInfo = null;
    /**
     * Stays true while the last reported state is connected, so only the first of several
     * disconnected reports in a row calls onNetworkChanged.
     */
    public boolean stateKnown = true; // 是否直接通知：默认true，可以直接通知

    /**
     * 网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns false for a null context, for no active network, or when any Throwable is
        // caught; otherwise returns the network's isAvailable flag.
        try {
            if (context == null)
                return false;

            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            if (info != null)
                return info.isAvailable();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public void unregister(final Context context) {
        // unregisterReceiver throws IllegalArgumentException if this receiver is not registered,
        // and the cached state below is then left as it was.
        context.unregisterReceiver(this);

        // Reset the cached state.
        networkInfo = null;
        wifiInfo = null;
        stateKnown = true;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ZLog.b("ZPush", "onReceive: " + intent);
        if (context == null || intent == null) {
            return;
        }

        // Skips the sticky broadcast replayed on registration, so registering alone does not
        // report a change.
        if (isInitialStickyBroadcast()) {
            return;
        }


        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            onScreenOn();
        } else {
            // Network state has potentially changed
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = null;
            // A failure to read the active network is treated like having no network.
            try {
                activeNetInfo = connectivityManager.getActiveNetworkInfo();
            } catch (Exception e) {
                ZLog.e("ZPush", "getActiveNetworkInfo failed." + e.toString());
            }
            onNetworkInfo(context, activeNetInfo);
        }
    }

    public void onNetworkInfo(final Context context, final NetworkInfo info) {
        // Example: connected, lost, lost, connected calls onNetworkChanged on the first loss,
        // skips the second, and reports the reconnect because the caches were cleared.
        if (info == null || !info.isConnected()) {
            if (stateKnown) {
                networkInfo = null;
                wifiInfo = null;
                onNetworkChanged();
            }
            stateKnown = false;
        } else {
            if (isNetworkChanged(context, info)) {
                onNetworkChanged();
            }
            stateKnown = true;
        }
    }

    /**
     * 判断网络是否改变(SSID、MAC地址、移动网络的apn改变都相当于改变网络)<br/>
     * 调用前可以判断：if (!(info == null || !info.isConnected()))
     */
    public boolean isNetworkChanged(final Context context, final NetworkInfo info) {
        // On Wi-Fi, a change is any difference in BSSID, SSID or network id from the cached
        // WifiInfo, or a missing cached or current WifiInfo.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info2 = wifiManager.getConnectionInfo();
            if (info2 == null || this.wifiInfo == null || !(this.wifiInfo.getBSSID().equals(info2.getBSSID()))
                    || !(this.wifiInfo.getSSID().equals(info2.getSSID())) || !(this.wifiInfo.getNetworkId() == info2.getNetworkId())) {
                this.wifiInfo = info2;
            } else {
                Log.w("ZPush", "Same Wifi, do not NetworkChanged");
                return false;
            }
        } else { // mobile network
            // Any non-Wi-Fi type clears the Wi-Fi cache, so a return to Wi-Fi is reported as a
            // change.
            this.wifiInfo = null;
            // Unchanged means the same extra info (both equal and non-null, or both null) with the
            // same type and subtype. No cached info, a null on only one side, or different extra
            // info falls through and counts as changed.
            if (networkInfo != null && networkInfo.getExtraInfo() != null && info.getExtraInfo() != null && networkInfo.getExtraInfo().equals(info.getExtraInfo())) {
                if (networkInfo.getSubtype() != info.getSubtype() || networkInfo.getType() != info.getType()) {
                    // 只要subtype和type中之一有变化，那么就算变化.
                } else {
                    return false;
                }
            } else if (networkInfo != null && networkInfo.getExtraInfo() == null && info.getExtraInfo() == null) {
                if (networkInfo.getSubtype() != info.getSubtype() || networkInfo.getType() != info.getType()) {
                    // 只要subtype和type中之一有变化，那么就算变化.
                } else {
                    Log.w("ZPush", "Same Network, do not NetworkChanged");
                    return false;
                }
            }
        }

        // Both branches cache the new info only when they report a change.
        networkInfo = info;
        return true;
    }


    public abstract void onNetworkChanged();

    public abstract void onScreenOn();
}
