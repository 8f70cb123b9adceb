/*
 * Defines the JSON payload carried in app QR codes: op names the operation, Data holds its fields,
 * and opKey is always filled from DeviceInfo.getPackageName2() when a bean is built.
 */
package com.velnetec.edu.mate.qrcode;

import android.support.annotation.Keep;

import app.fragment.DeviceInfo;

@Keep
public class QRBean {

    public final String op;

    public final Data data;

    public final String opKey;

    public QRBean(String op, Data data) {
        this.op = op;
        this.data = data;
        this.opKey = DeviceInfo.getPackageName2();
    }

    @Keep
    public static class Data {

        /**
         * 性别, bind 时填写
         */
        public int gender;

        public String model;

        public String ueid;


        public String url;
    }
}
