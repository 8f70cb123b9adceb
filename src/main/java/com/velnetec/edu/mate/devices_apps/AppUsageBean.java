package com.velnetec.edu.mate.devices_apps;

import com.google.gson.Gson;

/**
 * One stretch of an app in the foreground; from and to are in seconds.
 */
public class AppUsageBean {
    public final String pkg;
    public final long from;
    public final long to;

    public AppUsageBean(String pkg, long from, long to) {
        this.pkg = pkg;
        this.from = from;
        this.to = to;
    }

    /**
     * The JSON of a usage log row, as the server sends it.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
