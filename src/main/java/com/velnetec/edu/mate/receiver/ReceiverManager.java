/*
 * Routes Android broadcasts to in-app listeners, grouping them by ReceiverType and turning each
 * received Intent into a finer ReceiverSubType before dispatch. The static methods keep one lazily
 * created TypeReceiver per type in a map guarded by LOCK. Adding the first listener builds that
 * type's IntentFilter and registers the receiver with either the application context or
 * LocalBroadcastManager, and removing the last listener unregisters it. On delivery,
 * resolveEventType maps the action, and sometimes the extras, to a sub-type, returning null to
 * drop the event, and the receiver calls a snapshot of its listeners. sendBroadcast is the sending
 * side and picks local or system delivery by the action's prefix.
 */
package com.velnetec.edu.mate.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.fragment.DeviceInfo;
import app.fragment.ObjectUtils;
import app.fragment.Predicate;

import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiverManager {

    private static final String TAG = "ReceiverManager";

    /**
     * Extra key read from ACTION_CLOSE_SYSTEM_DIALOGS. Its value is matched case-insensitively
     * against the three reason constants below, and any other value, or a missing extra, yields no
     * sub-type, so the event is dropped.
     */
    private static final String REASON_KEY = "reason";
    private static final String RECENT_APPS_REASON = "recentapps";
    private static final String HOME_KEY_REASON = "homekey";
    private static final String UNLOCK_REASON = "unlock";

    /**
     * Holds the extras of the last framework CONNECTIVITY_ACTION, keyed by that action string, so
     * resolveEventType can compare the forwarded connectivity action against them. It is the only
     * key ever written, and every framework connectivity broadcast overwrites it.
     */
    private static Map<String, Bundle> extrasByAction = new HashMap<>();

    /**
     * Guards the receivers map and every TypeReceiver's listener list. The manager methods hold it
     * while adding or removing listeners, and onReceive takes it only to copy the list, so
     * listener callbacks run without it held.
     */
    public static final Object LOCK = new Object();

    /**
     * Holds one TypeReceiver per type, created on first registration and kept in the map even
     * after its listener count drops to zero. Only its system registration comes and goes, so the
     * same receiver object is reused when a listener is added again.
     */
    private static final Map<ReceiverType, TypeReceiver> receivers = new HashMap<>();

    /**
     * Adds the listener under LOCK, creating the type's receiver if needed. The first listener for
     * a type triggers registration, and adding a listener that is already present does nothing.
     */
    public static void registerListener(ReceiverType receiverType, ReceiverListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("");
        }
        synchronized (LOCK) {
            TypeReceiver receiver = receivers.get(receiverType);
            if (receiver == null) {
                receiver = new TypeReceiver(receiverType);
                receivers.put(receiverType, receiver);
            }
            receiver.addListener(listener);
        }
    }

    /**
     * Registers only while the predicate holds: it is tested once before LOCK is taken and again
     * after the listener is added. A false second result removes the listener again, which also
     * unregisters the receiver if that listener was its only one. Returns true only when both
     * tests pass; a null predicate throws NullPointerException before anything is added.
     */
    public static boolean registerListenerIfAllowed(ReceiverType receiverType, ReceiverListener listener, Predicate<Void> predicate) {
        if (listener == null) {
            throw new IllegalArgumentException("");
        }
        // This early exit skips creating a TypeReceiver at all when the predicate already fails.
        if (!predicate.test(null)) {
            return false;
        }
        synchronized (LOCK) {
            TypeReceiver receiver = receivers.get(receiverType);
            if (receiver == null) {
                receiver = new TypeReceiver(receiverType);
                receivers.put(receiverType, receiver);
            }
            receiver.addListener(listener);
            // If another listener for the same type was already present, removing this one leaves
            // the receiver registered, because updateRegistration unregisters only at zero
            // listeners.
            if (!predicate.test(null)) {
                receiver.removeListener(listener);
                return false;
            }
            return true;
        }
    }

    /**
     * Adds the listener as registerListener does, then returns the type's current sticky Intent,
     * for example the last ACTION_BATTERY_CHANGED for ECoreReceiver_Battery. Returns null when the
     * system holds no sticky broadcast matching the filter.
     */
    public static Intent registerAndGetStickyIntent(ReceiverType receiverType, ReceiverListener listener) {
        if(listener == null)
            throw new IllegalArgumentException("");

        TypeReceiver receiver;
        synchronized (LOCK) {
            receiver = receivers.get(receiverType);
            if(receiver == null) {
                receiver = new TypeReceiver(receiverType);
                receivers.put(receiverType, receiver);
            }
            receiver.addListener(listener);
        }
        // Builds a fresh filter outside LOCK, used only for this query. For the local-broadcast
        // types this call sets the receiver's useLocalBroadcast flag again, to the value it
        // already holds.
        IntentFilter intentFilter = createIntentFilter(receiverType, receiver);
        // Passing a null receiver to registerReceiver registers nothing and only returns the most
        // recent sticky Intent that matches the filter.
        return DeviceInfo.getContext().registerReceiver(null, intentFilter);
    }

    /**
     * 该类型的广播接收器是否已注册
     *
     * @param receiverType {@link ReceiverType}
     */
    public static boolean isRegistered(ReceiverType receiverType) {
        // False for a type that has never had a listener, and for one whose registration attempts
        // have all thrown. True only after a successful registration and until the receiver is
        // unregistered.
        synchronized (LOCK) {
            TypeReceiver receiver = receivers.get(receiverType);
            return receiver != null && receiver.isRegistered();
        }
    }

    /**
     * 是否添加了传入的接收者
     */
    public static boolean hasListener(ReceiverType receiverType, ReceiverListener listener) {
        // Membership uses the list's equals-based contains, so an equal listener object counts as
        // present.
        synchronized (LOCK) {
            TypeReceiver receiver = receivers.get(receiverType);
            return receiver != null && receiver.hasListener(listener);
        }
    }

    /**
     * Empties the listener list without calling updateRegistration, so the receiver stays
     * registered and isRegistered keeps returning true. Events are still resolved but reach no
     * one, and the next addListener finds registered already true and does not register again.
     */
    public static void clearListeners(ReceiverType receiverType) {
        synchronized (LOCK) {
            TypeReceiver receiver = receivers.get(receiverType);
            if (receiver != null) {
                receiver.clearListeners();
            }
        }
    }

    /**
     * Walks every type's receiver under LOCK. removeListener always re-checks registration, so a
     * receiver left registered with an empty list by clearListeners is unregistered here even if
     * it never held this listener.
     */
    public static void unregisterListenerFromAll(ReceiverListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("");
        }
        synchronized (LOCK) {
            for (Map.Entry<ReceiverType, TypeReceiver> entry : receivers.entrySet()) {
                entry.getValue().removeListener(listener);
            }
        }
    }

    /**
     * Touches only the named type's receiver. An unknown type is ignored, and a listener not in
     * the list is ignored apart from the same registration check.
     */
    public static void unregisterListener(ReceiverType receiverType, ReceiverListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("");
        }
        synchronized (LOCK) {
            TypeReceiver receiver = receivers.get(receiverType);
            if (receiver != null) {
                receiver.removeListener(listener);
            }
        }
    }

    /**
     * Convenience for sending an Intent that carries only an action, with no extras or data.
     */
    public static void sendBroadcastAction(String actionName) {
        sendBroadcast(new Intent(actionName));
    }

    /**
     * Sends through LocalBroadcastManager when the action starts with the local prefix, otherwise
     * through the application context. This matches how the receiver side registers the
     * ECoreReceiver_EmmViolation, ECoreReceiver_EmmSocketio and ECoreReceiver_LocalBroadcast types
     * locally.
     */
    @Keep
    public static void sendBroadcast(Intent intent) {
        try {
            // Local-prefixed actions never leave the process. For example,
            // "uu.local.broadcast.POLICY_UPDATED" reaches only receivers registered with
            // LocalBroadcastManager, not those registered through a Context.
            if (intent.getAction().startsWith("uu.local.broadcast.")) {
                LocalBroadcastManager.getInstance(DeviceInfo.getContext()).sendBroadcast(intent);
            } else {
                DeviceInfo.getContext().sendBroadcast(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps one received Intent to the sub-type its listeners are told about, using the receiver's
     * type to decide which actions count. A null result drops the event before any listener is
     * called: no action, an action the type does not handle, or a case filtered below. Keep it in
     * step with createIntentFilter, since a filter action with no case here is received but always
     * dropped.
     */
    private static ReceiverSubType resolveEventType(ReceiverType type, Intent intent) {
        String action = intent.getAction();
        // Keeps a null action out of the switches below.
        if (TextUtils.isEmpty(action)) {
            return null;
        }
        ReceiverSubType code = null;
        switch (type) {
            // The same change can arrive twice, once as the framework CONNECTIVITY_ACTION and once
            // as the forwarded action with its own string; both map to the same sub-type.
            case ECoreReceiver_Connectivity: {
                //
                // EMM 转发的广播与上次系统广播的附加数据相同时忽略
                //
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Stored on every framework broadcast, so a later forwarded broadcast is
                    // always compared with the most recent framework extras.
                    extrasByAction.put(action, intent.getExtras());
                    code = ReceiverSubType.ECoreReceiverSub_Connectivity_Changed;
                } else if(action.equals("com.gardatia.emm.android.android.net.conn.CONNECTIVITY_CHANGE")) {
                    Bundle bundlesystem = extrasByAction.get(ConnectivityManager.CONNECTIVITY_ACTION);
                    Bundle bundleemm = intent.getExtras();
                    // Example: a framework broadcast stores extras X. If the forwarded broadcast
                    // then arrives with extras equal to X, null is returned and listeners see only
                    // the first event; with different extras, both are delivered.
                    if(ObjectUtils.bundlesEqual(bundlesystem, bundleemm)) {
                        return null;
                    }
                    code = ReceiverSubType.ECoreReceiverSub_Connectivity_Changed;
                }
                break;
            }
            case ECoreReceiver_Shutdown: {
                if (action.equals(Intent.ACTION_SHUTDOWN)) {
                    code = ReceiverSubType.ECoreReceiverSub_Shutdown;
                }
                break;
            }
            case ECoreReceiver_Media: {
                if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    code = ReceiverSubType.ECoreReceiverSub_MediaEject;
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    code = ReceiverSubType.ECoreReceiverSub_MediaMounted;
                }
                break;
            }
            case ECoreReceiver_CloseSystemDialogs: {
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    // The reason extra separates the recent-apps key, the home key and unlock.
                    // getStringExtra returns null when the extra is absent, and equalsIgnoreCase
                    // on the constant simply does not match it.
                    String reason = intent.getStringExtra(REASON_KEY);
                    if (RECENT_APPS_REASON.equalsIgnoreCase(reason)) {
                        code = ReceiverSubType.ECoreReceiverSub_CloseSystemDialogs_Menu;
                    } else if (HOME_KEY_REASON.equalsIgnoreCase(reason)) {
                        code = ReceiverSubType.ECoreReceiverSub_CloseSystemDialogs_Home_Key;
                    } else if (UNLOCK_REASON.equalsIgnoreCase(reason)) {
                        code = ReceiverSubType.ECoreReceiverSub_CloseSystemDialogs_Lock;
                    }
                }
                break;
            }
            case ECoreReceiver_Screen: {
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    code = ReceiverSubType.ECoreReceiverSub_Screen_On;
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    code = ReceiverSubType.ECoreReceiverSub_Screen_Off;
                }
                break;
            }
            case ECoreReceiver_Package: {
                switch (action) {
                    // The forwarded add and remove actions share cases with the framework ones so
                    // they can be normalised here.
                    case Intent.ACTION_PACKAGE_ADDED:
                    case "com.gardatia.emm.android.android.intent.action.PACKAGE_ADDED": {
                        if(action.equals("com.gardatia.emm.android.android.intent.action.PACKAGE_ADDED")){
                            // Rewrites the Intent's action in place before listeners get it, so
                            // they see ACTION_PACKAGE_ADDED whichever source sent it. The
                            // forwarded add is always reported as an add, never as a replace.
                            intent.setAction(Intent.ACTION_PACKAGE_ADDED);
                            code = ReceiverSubType.ECoreReceiverSub_Package_Added;
                        } else if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                            code = ReceiverSubType.ECoreReceiverSub_Package_Replaced;
                        } else {
                            code = ReceiverSubType.ECoreReceiverSub_Package_Added;
                        }
                        break;
                    }
                    case Intent.ACTION_PACKAGE_REMOVED:
                    case "com.gardatia.emm.android.android.intent.action.PACKAGE_REMOVED": {
                        if(action.equals("com.gardatia.emm.android.android.intent.action.PACKAGE_REMOVED")){
                            intent.setAction(Intent.ACTION_PACKAGE_REMOVED);
                            code = ReceiverSubType.ECoreReceiverSub_Package_Removed;
                        } else if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                            code = ReceiverSubType.ECoreReceiverSub_Package_Removed;
                        }
                        break;
                    }
                    case Intent.ACTION_PACKAGE_FULLY_REMOVED : {
                        code = ReceiverSubType.ECoreReceiverSub_Package_Fully_Removed;
                        break;
                    }
                    case Intent.ACTION_PACKAGE_CHANGED : {
                        code = ReceiverSubType.ECoreReceiverSub_Package_Changed;
                        break;
                    }
                }
                break;
            }
            case ECoreReceiver_ExternalApplications: {
                if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
                    code = ReceiverSubType.ECoreReceiverSub_ExternalApplications_Available;
                } else if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {
                    code = ReceiverSubType.ECoreReceiverSub_ExternalApplications_Unavailable;
                }
                break;
            }
            case ECoreReceiver_Battery: {
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    code = ReceiverSubType.ECoreReceiverSub_Battery_Changed;
                }
                break;
            }
            case ECoreReceiver_BluetoothState: {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    code = ReceiverSubType.ECoreReceiverSub_BluetoothState_Changed;
                }
                break;
            }
            // Shares the eject and mounted actions with ECoreReceiver_Media, so a listener on
            // either type gets the same sub-types for those two actions.
            case ECoreReceiver_MediaScanner: {
                if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    code = ReceiverSubType.ECoreReceiverSub_MediaScanner_Finished;
                } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    code = ReceiverSubType.ECoreReceiverSub_MediaEject;
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    code = ReceiverSubType.ECoreReceiverSub_MediaMounted;
                }
                break;
            }
            case ECoreReceiver_AirplaneMode: {
                if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                    code = ReceiverSubType.ECoreReceiverSub_AirplaneMode_Changed;
                }
                break;
            }
            case ECoreReceiver_UserPresent: {
                if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    code = ReceiverSubType.ECoreReceiverSub_UserPresent;
                }
                break;
            }
            case ECoreReceiver_PhoneState: {
                if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    code = ReceiverSubType.ECoreReceiverSub_PhoneState_Changed;
                }
                break;
            }
            case ECoreReceiver_Call: {
                if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                    code = ReceiverSubType.ECoreReceiverSub_Call_NewOutgoing;
                }
                break;
            }
            case ECoreReceiver_Audio: {
                if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                    code = ReceiverSubType.ECoreReceiverSub_Audio_RingerModeChanged;
                }
                break;
            }
            case ECoreReceiver_WifiState: {
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    code = ReceiverSubType.ECoreReceiverSub_WifiState_Changed;
                }
                break;
            }
            case ECoreReceiver_SimState: {
                // Matched by a literal action string rather than a framework constant.
                if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                    code = ReceiverSubType.ECoreReceiverSub_SimState_Changed;
                }
                break;
            }
            case ECoreReceiver_InputMethod: {
                if (action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                    code = ReceiverSubType.ECoreReceiverSub_InputMethod_Changed;
                }
                break;
            }
            case ECoreReceiver_TimeChanged: {
                if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                    code = ReceiverSubType.ECoreReceiverSub_Time_Changed;
                }
                break;
            }
            case ECoreReceiver_DateChanged: {
                if (action.equals(Intent.ACTION_DATE_CHANGED)) {
                    code = ReceiverSubType.ECoreReceiverSub_Date_Changed;
                }
                break;
            }
            case ECoreReceiver_TimeZoneChanged: {
                if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    code = ReceiverSubType.ECoreReceiverSub_TimeZone_Changed;
                }
                break;
            }
            // Reaches this receiver only through LocalBroadcastManager, because createIntentFilter
            // sets local registration for this type and sendBroadcast sends this prefix locally.
            case ECoreReceiver_EmmViolation: {
                if (action.equals("uu.local.broadcast.VIOLATION_SINGLE_CHECK")) {
                    code = ReceiverSubType.ECoreReceiverSub_EmmViolation_SingleCheck;
                }
                break;
            }
            case ECoreReceiver_EmmActivity: {
                switch (action) {
                    case "com.gardatia.emm.android.action_close_password_view":
                        code = ReceiverSubType.ECoreReceiverSub_EmmActivity_ClosePasswordView;
                        break;
                    case "com.gardatia.emm.android.control.topmonitor.ActivityChangeMonitor":
                        code = ReceiverSubType.ECoreReceiverSub_EmmActivity_ChangeMonitor;
                        break;
                }
                break;
            }
            case ECoreReceiver_EmmDialog: {
                switch (action) {
                    case "com.gardatia.emm.android.finish":
                        code = ReceiverSubType.ecorereceiversub_EmmDialog_MdmhideappFinish;
                        break;
                }
                break;
            }
            case ECoreReceiver_EmmApp: {
                switch (action) {
                    case "com.gardatia.emm.android.action_silent_install":
                        code = ReceiverSubType.ECoreReceiverSub_EmmApp_SilentInstall;
                        break;
                    case "com.gardatia.emm.android.action_silent_uninstall":
                        code = ReceiverSubType.ECoreReceiverSub_EmmApp_SilentUninstall;
                        break;
                    case "com.gardatia.emm.android.act_d":
                        code = ReceiverSubType.ECoreReceiverSub_EmmApp_ActionDone;
                        break;
                }
                break;
            }
            case ECoreReceiver_EmmNormal: {
                switch (action) {
                    case "com.gardatia.emm.android.action_uninstall":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_Uninstall;
                        break;
                    case "com.gardatia.emm.android.action_app_uninstall_finished":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_AppsRemoved;
                        break;
                    case "com.gardatia.emm.android.open_power":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_OpenSetting;
                        break;
                    case "com.gardatia.emm.android.action_huawei_launcher":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_HuaweiLauncher;
                        break;
                    case "com.gardatia.emm.android.clear_default_settings":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_ClearDefaultSettings;
                        break;
                    case "com.gardatia.emm.android.action_pop_launcher" :
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_PopLauncher;
                        break;
                    case "com.gardatia.emm.android.action_home_settings_normal" :
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_HomeSettingsNormal;
                        break;
                    case "com.gardatia.emm.android.action_huawei_launcher_changxiang":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_HuaweiLauncherChangxiang;
                        break;
                    case "com.gardatia.emm.android.auxiliary_function_settings":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_AuxiliaryFunctionSettings;
                        break;
                    case "com.gardatia.emm.android.auxiliary_no_settings":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_AuxiliaryNoSettings;
                        break;
                    case "com.gardatia.emm.android.action_config_retrieved":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_ConfigRetrieved;
                        break;
                    case "com.gardatia.emm.android.click_home":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_ClickHome;
                        break;
                    case "com.gardatia.emm.android.show_sdk_update_toast":
                        code = ReceiverSubType.ECoreReceiverSub_EmmNormal_ShowUpdateToast;
                        break;
                }
                break;
            }
            case ECoreReceiver_EmmMdm: {
                switch (action) {
                    case "com.gardatia.emm.android.electronic_fence_push":
                        code = ReceiverSubType.ECoreReceiverSub_EmmMdm_ElectronicFencePush;
                        break;
                }
                break;
            }
            case ECoreReceiver_EmmMcm: {
                switch (action) {
                    case "com.gardatia.emm.android.policies_update":
                        code = ReceiverSubType.ECoreReceiverSub_EmmMcm_PoliciesUpdate;
                        break;
                    case "com.gardatia.emm.android.term_of_validity":
                        code = ReceiverSubType.ECoreReceiverSub_EmmMcm_TermOfValidity;
                        break;
                }
                break;
            }
            case ECoreReceiver_EmmSocketio: {
                switch (action) {
                    case "uu.local.broadcast.SOCKETIO_CONNECTED":
                        code = ReceiverSubType.ECoreReceiverSub_EmmSocketio_Connected;
                        break;
                    case "uu.local.broadcast.SOCKETIO_DISCONNECTED":
                        code = ReceiverSubType.ECoreReceiverSub_EmmSocketio_Diconnected;
                        break;
                }
                break;
            }
            case ECoreReceiver_LocalBroadcast: {
                switch (action) {
                    case "uu.local.broadcast.POLICY_UPDATED":
                        code = ReceiverSubType.ECoreReceiverSub_EmmLocal_PolicyUpdated;
                        break;
                }
                break;
            }
            case ECoreReceiver_Power: {
                // These literals are the values of Intent.ACTION_POWER_DISCONNECTED and
                // ACTION_POWER_CONNECTED, compared constant-first.
                if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(action)) {
                    code = ReceiverSubType.ECoreReceiverSub_Power_Disconnected;
                }else if ("android.intent.action.ACTION_POWER_CONNECTED".equals(action)) {
                    code = ReceiverSubType.ECoreReceiverSub_Power_Connected;
                }
                break;
            }
            // Every ReceiverType needs a case both here and in createIntentFilter. A type missing
            // here throws on its first received broadcast, inside onReceive.
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
        // Still null when the type's case matched no action.
        return code;
    }

    /**
     * Builds the filter for a type and, as a side effect, marks the local-broadcast types on the
     * receiver, so it must run before registerReceiver2 reads that flag; updateRegistration calls
     * it just before registering. An unknown type throws here, and the exception surfaces from the
     * registering call after the listener has already been added to the list.
     */
    private static IntentFilter createIntentFilter(ReceiverType type, TypeReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        switch (type) {
            case ECoreReceiver_Connectivity: {
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction("com.gardatia.emm.android.android.net.conn.CONNECTIVITY_CHANGE");
                break;
            }
            case ECoreReceiver_Shutdown: {
                filter.addAction(Intent.ACTION_SHUTDOWN);
                break;
            }
            case ECoreReceiver_Media: {
                filter.addAction(Intent.ACTION_MEDIA_EJECT);
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                // Priority only orders the receivers of ordered broadcasts; the maximum places
                // this receiver ahead of lower-priority ones.
                filter.setPriority(Integer.MAX_VALUE);
                // Media broadcasts carry a file URI as data, and a filter without a data scheme
                // matches only Intents with no data, so without this scheme mount and eject would
                // never match.
                filter.addDataScheme("file");
                break;
            }
            case ECoreReceiver_CloseSystemDialogs: {
                filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                break;
            }
            case ECoreReceiver_Screen: {
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                break;
            }
            case ECoreReceiver_Package: {
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                filter.addAction("com.gardatia.emm.android.android.intent.action.PACKAGE_ADDED");
                filter.addAction("com.gardatia.emm.android.android.intent.action.PACKAGE_REMOVED");
                filter.setPriority(Integer.MAX_VALUE);
                // Package broadcasts carry a package URI naming the app, so the forwarded add and
                // remove actions also match only when their Intents carry such a URI.
                filter.addDataScheme("package");
                break;
            }
            case ECoreReceiver_ExternalApplications: {
                filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
                filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
                break;
            }
            case ECoreReceiver_Battery: {
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                break;
            }
            case ECoreReceiver_BluetoothState: {
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                break;
            }
            case ECoreReceiver_MediaScanner: {
                filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
                filter.addAction(Intent.ACTION_MEDIA_EJECT);
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addDataScheme("file");
                break;
            }
            case ECoreReceiver_AirplaneMode: {
                filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                break;
            }
            case ECoreReceiver_UserPresent: {
                filter.addAction(Intent.ACTION_USER_PRESENT);
                break;
            }
            case ECoreReceiver_PhoneState: {
                filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                filter.setPriority(Integer.MAX_VALUE);
                break;
            }
            case ECoreReceiver_Call: {
                filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
                filter.setPriority(Integer.MAX_VALUE);
                break;
            }
            case ECoreReceiver_Audio: {
                filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
                break;
            }
            case ECoreReceiver_WifiState: {
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                break;
            }
            case ECoreReceiver_SimState: {
                filter.addAction("android.intent.action.SIM_STATE_CHANGED");
                break;
            }
            case ECoreReceiver_InputMethod: {
                filter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
                break;
            }
            case ECoreReceiver_TimeChanged: {
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                break;
            }
            case ECoreReceiver_DateChanged: {
                filter.addAction(Intent.ACTION_DATE_CHANGED);
                break;
            }
            case ECoreReceiver_TimeZoneChanged: {
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                break;
            }
            case ECoreReceiver_EmmViolation: {
                // Sets the flag that makes registerReceiver2 and unregisterReceiver2 use
                // LocalBroadcastManager. The three types that set it are exactly those whose
                // actions start with the local prefix.
                receiver.setUseLocalBroadcast(true);
                filter.addAction("uu.local.broadcast.VIOLATION_SINGLE_CHECK");
                break;
            }
            case ECoreReceiver_EmmActivity: {
                filter.addAction("com.gardatia.emm.android.action_close_password_view");
                filter.addAction("com.gardatia.emm.android.control.topmonitor.ActivityChangeMonitor");
                break;
            }
            case ECoreReceiver_EmmDialog: {
                filter.addAction("com.gardatia.emm.android.finish");
                filter.setPriority(Integer.MAX_VALUE);
                break;
            }
            case ECoreReceiver_EmmApp: {
                filter.addAction("com.gardatia.emm.android.action_silent_install");
                filter.addAction("com.gardatia.emm.android.action_silent_uninstall");
                filter.addAction("com.gardatia.emm.android.act_d");
                break;
            }
            case ECoreReceiver_EmmNormal: {
                filter.addAction("com.gardatia.emm.android.action_uninstall");
                filter.addAction("com.gardatia.emm.android.action_app_uninstall_finished");
                filter.addAction("com.gardatia.emm.android.open_power");
                filter.addAction("com.gardatia.emm.android.action_huawei_launcher");
                filter.addAction("com.gardatia.emm.android.clear_default_settings");
                filter.addAction("com.gardatia.emm.android.action_pop_launcher");
                filter.addAction("com.gardatia.emm.android.action_home_settings_normal");
                filter.addAction("com.gardatia.emm.android.action_huawei_launcher_changxiang");
                filter.addAction("com.gardatia.emm.android.auxiliary_function_settings");
                filter.addAction("com.gardatia.emm.android.auxiliary_no_settings");
                filter.addAction("com.gardatia.emm.android.action_config_retrieved");
                filter.addAction("com.gardatia.emm.android.click_home");
                filter.addAction("com.gardatia.emm.android.show_sdk_update_toast");
                filter.setPriority(Integer.MAX_VALUE);
                break;
            }
            case ECoreReceiver_EmmMdm: {
                filter.addAction("com.gardatia.emm.android.electronic_fence_push");
                break;
            }
            case ECoreReceiver_EmmMcm: {
                filter.addAction("com.gardatia.emm.android.policies_update");
                filter.addAction("com.gardatia.emm.android.term_of_validity");
                break;
            }
            case ECoreReceiver_EmmSocketio: {
                receiver.setUseLocalBroadcast(true);
                filter.addAction("uu.local.broadcast.SOCKETIO_CONNECTED");
                filter.addAction("uu.local.broadcast.SOCKETIO_DISCONNECTED");
                break;
            }
            case ECoreReceiver_LocalBroadcast: {
                receiver.setUseLocalBroadcast(true);
                filter.addAction("uu.local.broadcast.POLICY_UPDATED");
                filter.setPriority(Integer.MAX_VALUE);
                break;
            }
            case ECoreReceiver_Power: {
                filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
                filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
        return filter;
    }

    /**
     * The single BroadcastReceiver behind one ReceiverType, owning that type's listener list and
     * registration state. The manager calls addListener and removeListener while holding LOCK, and
     * these keep the system registration in step with whether the list is empty. onReceive
     * resolves the sub-type and calls a copy of the list.
     */
    private static final class TypeReceiver extends BroadcastReceiver {

        private final ReceiverType type;
        /**
         * Set only by createIntentFilter. unregisterReceiver2 reads it again to pick the same
         * registry that registerReceiver2 used, so it must keep its value while registered.
         */
        private boolean useLocalBroadcast = false;
        /**
         * True only after registerReceiver returned normally and until unregisterReceiver does; a
         * call that threw leaves it unchanged.
         */
        private boolean registered = false;

        /**
         * Kept in insertion order and free of duplicates, since addListener checks contains first;
         * listeners are called in this order.
         */
        private final List<ReceiverListener> listeners = new ArrayList<>();

        public TypeReceiver(ReceiverType type) {
            this.type = type;
        }

        /**
         * The first listener added to an empty, unregistered receiver triggers registration; later
         * adds only append.
         */
        public void addListener(ReceiverListener listener) {
            if (hasListener(listener)) {
                return;
            }
            listeners.add(listener);
            updateRegistration(true);
        }

        public boolean hasListener(ReceiverListener listener) {
            return listeners.contains(listener);
        }

        /**
         * Leaves registered as it is; the manager's clearListeners describes the effect.
         */
        public void clearListeners() {
            listeners.clear();
        }

        public void setUseLocalBroadcast(boolean use) {
            useLocalBroadcast = use;
        }

        /**
         * Re-checks registration even when the listener was absent, so any removal call
         * unregisters a receiver that is registered but empty.
         */
        public void removeListener(ReceiverListener listener) {
            listeners.remove(listener);
            updateRegistration(false);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the replay of a sticky broadcast that the system delivers right after
            // registration, such as the last ACTION_BATTERY_CHANGED, so listeners see only changes
            // after they register. Callers that need the current value get it from
            // registerAndGetStickyIntent.
            if (isInitialStickyBroadcast()) {
                return;
            }
            // Resolved before logging, so the log line shows the sub-type, null included, next to
            // the Intent.
            ReceiverSubType code = resolveEventType(this.type, intent);
            ZLog.log(TAG, "onReceive:" + code +intent);
            if(code == null){
                return;
            }

            // The copy is taken under LOCK, so a listener that registers or unregisters inside its
            // callback changes this.listeners without disturbing the loop. A listener removed
            // mid-dispatch is still called for this broadcast; the change applies from the next
            // one.
            List<ReceiverListener> listeners = copyListeners(this.listeners);
            for (ReceiverListener listener : listeners) {
                if(listener!=null) {
                    listener.onReceive(context, intent, this.type, code);
                }
            }
            // Clears only the local copy, never this.listeners.
            listeners.clear();
        }

        private List<ReceiverListener> copyListeners(List<ReceiverListener> src) {
            synchronized (LOCK) {
                List<ReceiverListener> list = new ArrayList<>(src);
                return list;
            }
        }

        private int getListenerCount() {
            return this.listeners.size();
        }

        public boolean isRegistered() {
            return this.registered;
        }

        /**
         * Registers when a listener was added and the receiver is unregistered with at least one
         * listener; unregisters when one was removed, the receiver is registered and none remain.
         * Example: adding A to an empty receiver gives count 1 and registers; adding B returns
         * early as already registered; removing A leaves 1 and keeps the registration; removing B
         * leaves 0 and unregisters.
         */
        private void updateRegistration(boolean added) {
            int listeners = getListenerCount();
            if (added) {
                if (registered || listeners <= 0) {
                    return;
                }
                IntentFilter intentFilter = createIntentFilter(this.type, this);
                if (intentFilter != null) {
                    registerReceiver2(intentFilter);
                }
                return;
            }

            // A removal that leaves listeners in place, or one on a receiver that is not
            // registered, does nothing.
            boolean removed = registered && listeners <= 0;

            if (removed) {
                unregisterReceiver2();
            }
        }

        /**
         * Registers with the registry chosen by useLocalBroadcast, using the application context
         * from DeviceInfo. Failures are swallowed, so the next new listener added to the still
         * unregistered receiver tries again.
         */
        private void registerReceiver2(IntentFilter intentFilter) {

            try {
                if (useLocalBroadcast) {
                    LocalBroadcastManager.getInstance(DeviceInfo.getContext()).registerReceiver(TypeReceiver.this, intentFilter);
                } else {
                    DeviceInfo.getContext().registerReceiver(TypeReceiver.this, intentFilter);
                }
                // Set only after the call returns normally, so isRegistered never reports a failed
                // registration.
                registered = true;
            } catch (Throwable e) {
            }
        }

        /**
         * Mirrors registerReceiver2 using the same registry. If unregistering throws, registered
         * stays true and a later removal that leaves no listeners tries again.
         */
        private void unregisterReceiver2() {
            try {
                if (useLocalBroadcast) {
                    LocalBroadcastManager.getInstance(DeviceInfo.getContext()).unregisterReceiver(TypeReceiver.this);
                } else {
                    DeviceInfo.getContext().unregisterReceiver(TypeReceiver.this);
                }
                registered = false;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Callback for one resolved broadcast: type is the receiver's ReceiverType and code is the
     * non-null sub-type from resolveEventType. intent is the received Intent, with the forwarded
     * package actions already rewritten to the framework ones. Listeners run one after another in
     * registration order, so a slow callback delays the rest.
     */
    public interface ReceiverListener {
        /**
         * 接收到监听事件
         *
         * @param context
         * @param intent
         * @param type    {@link ReceiverType 监听类型}
         * @param code    事件细分小类型代码
         */
        void onReceive(Context context, Intent intent, ReceiverType type, ReceiverSubType code);
    }
}
