/*
 * Names the broad categories a broadcast can fall into, from system sources to program-defined
 * groups; constants carry no data, only their name and position.
 */
package com.velnetec.edu.mate.receiver;

/**
 * 广播分类
 */
public enum ReceiverType {

    /**
     * Being first, None has ordinal 0 and stands for no category.
     */
    ECoreReceiver_None,
    ECoreReceiver_Connectivity,
    ECoreReceiver_Shutdown,
    ECoreReceiver_Media,
    ECoreReceiver_CloseSystemDialogs,
    ECoreReceiver_Screen,
    ECoreReceiver_Package,
    ECoreReceiver_ExternalApplications,
    ECoreReceiver_Battery,
    ECoreReceiver_BluetoothState,
    ECoreReceiver_MediaScanner,
    ECoreReceiver_AirplaneMode,
    ECoreReceiver_UserPresent,
    ECoreReceiver_PhoneState,
    ECoreReceiver_Call,
    ECoreReceiver_Audio,
    ECoreReceiver_WifiState,
    ECoreReceiver_SimState,
    ECoreReceiver_InputMethod,
    ECoreReceiver_TimeChanged,
    ECoreReceiver_DateChanged,
    ECoreReceiver_TimeZoneChanged,
    ECoreReceiver_EmmDownload_Status_Changed,
    ECoreReceiver_EmmViolation,
    ECoreReceiver_EmmActivity,
    ECoreReceiver_EmmDialog,
    ECoreReceiver_EmmNormal,
    ECoreReceiver_EmmMdm,
    ECoreReceiver_EmmApp,
    ECoreReceiver_EmmSocketio,
    ECoreReceiver_EmmMcm,
    ECoreReceiver_LocalBroadcast,

    /**
     * Declared last, so adding constants above it changes its ordinal.
     */
    ECoreReceiver_Power,



}
