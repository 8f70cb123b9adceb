/*
 * Gson target for a control message; its cmd string is compared with fixed type strings by the
 * is...Command methods, and the other fields are filled from their JSON keys as received.
 */
package com.velnetec.edu.mate.store.bean;

import android.text.TextUtils;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ControlCommand {
    /**
     * Matched exactly and case-sensitively against cmd; TextUtils.equals returns false when cmd is
     * null, so an absent cmd makes every is...Command method return false.
     */
    private static final String TYPE_SETUP = "setup";
    private static final String TYPE_GPS = "gps";
    private static final String TYPE_UPDATE = "upd";
    private static final String TYPE_META = "meta";
    private static final String TYPE_UNLOCK = "unlock";
    private static final String TYPE_UNINSTALL = "uninstall";
    private static final String TYPE_SNAP = "snap";
    @SerializedName(value = "code")
    public int code;
    @SerializedName(value = "cmd")
    public String command;

    @SerializedName(value = "min")
    public int min;
    @SerializedName(value = "quality")
    public int quality;
    @SerializedName(value = "apps")
    public List<AppVersionEntry> apps;

    public boolean isSetupCommand() {
        return TextUtils.equals(TYPE_SETUP, command);
    }

    public boolean isGpsCommand() {
        return TextUtils.equals(TYPE_GPS, command);
    }

    public boolean isUpdateCommand() {
        return TextUtils.equals(TYPE_UPDATE, command);
    }

    public boolean isMetaCommand() {
        return TextUtils.equals(TYPE_META, command);
    }

    public boolean isUnlockCommand() {
        return TextUtils.equals(TYPE_UNLOCK, command);
    }

    public boolean isUninstallCommand() {
        return TextUtils.equals(TYPE_UNINSTALL, command);
    }

    public boolean isSnapCommand() {
        return TextUtils.equals(TYPE_SNAP, command);
    }
}
