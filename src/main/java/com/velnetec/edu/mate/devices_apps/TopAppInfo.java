package com.velnetec.edu.mate.devices_apps;

/**
 * The foreground component; useTime is the package's foreground time today, in ms.
 */
public class TopAppInfo {
    public final String pkgName;
    public final String className;
    public final long useTime;

    public TopAppInfo(String pkgName, String className, long useTime) {
        this.pkgName = pkgName;
        this.className = className;
        this.useTime = useTime;
    }

    @Override
    public String toString() {
        return "TopAppInfo{" + pkgName + "/" + className + ", useTime=" + useTime + "}";
    }
}
