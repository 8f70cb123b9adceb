/*
 * Gson-mapped package name and version string, read from the JSON keys pkg and ver.
 */
package com.velnetec.edu.mate.store.bean;

import com.google.gson.annotations.SerializedName;

public class AppVersionEntry {
    // 应用包名
    @SerializedName(value = "pkg")
    public String packageName;
    //版本号
    @SerializedName(value = "ver")
    public String version;
}
