/*
 * Returns fixed version values: the code "195" and an empty name.
 */
package com.velnetec.platform.performance.internal;

public class VersionInfo {

    public static String getVersionCode() {
        return "195";
    }


    public static String getVersionName() {
        return "";
    }
}
