package com.velnetec.edu.mate.store.bean;

import app.fragment.JsonName;

/**
 * Package and version pair parsed from JSON, as carried in a command's apps list.
 */
public class AppVersionEntry {
    // 应用包名
    @JsonName(value = "pkg")
    public String packageName;
    //版本号
    @JsonName(value = "ver")
    public String version;
}
