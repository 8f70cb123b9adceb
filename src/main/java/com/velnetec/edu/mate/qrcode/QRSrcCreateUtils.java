/*
 * Builds the text shown in app QR codes: each create method fills a QRBean.Data, wraps it with an
 * operation name, serialises it to JSON and Base64-encodes it. Reading one back needs base64Decode
 * first, because parseQrBean expects plain JSON.
 */
package com.velnetec.edu.mate.qrcode;

import android.util.Base64;

import com.velnetec.platform.log.ZLog;

import app.fragment.DeviceInfo;
import app.fragment.JsonUtils;
import app.fragment.RoleStore;
import app.fragment.UserConfigStore;

public class QRSrcCreateUtils {

    private static final String LOG_TAG = "QRSrcCreateUtils";

    /**
     * <p>bind 是绑定设备的操作
     */
    public static final String BIND_OP = "bind";

    /**
     * <p>unlock 操作
     */
    public static final String UNLOCK_OP = "unlock";

    /**
     * <p>audit 操作
     */
    public static final String AUDIT_OP = "audit";

    public static String base64Encode(String src) {
        // Base64.DEFAULT wraps long output with line breaks, so the code text can contain
        // newlines.
        return Base64.encodeToString(src.getBytes(), Base64.DEFAULT);
    }

    public static String base64Decode(String src) {
        try {
            // Malformed Base64 or a null src ends in the catch and gives null.
            return new String(Base64.decode(src.getBytes(), Base64.DEFAULT));
        } catch (Throwable e) {
            ZLog.c(LOG_TAG, e.toString());
        }
        return null;
    }

    public static QRBean parseQrBean(String qrData) {
        return JsonUtils.fromJson(qrData, QRBean.class);
    }

    public static String createBindQrCode() {

        // Bind codes carry gender, device model and ueid and leave url null; unlock and audit
        // codes carry only url, so their gender stays 0.
        QRBean.Data data = new QRBean.Data();
        data.gender = RoleStore.getGender();
        data.model = DeviceInfo.getDeviceName();
        data.ueid = UserConfigStore.getUeid();
        String qrJson = JsonUtils.toJson(new QRBean(BIND_OP, data));
        return base64Encode(qrJson);
    }

    public static String createUnlockQrCode(String url) {
        QRBean.Data data = new QRBean.Data();
        data.url = url;
        String qrJson = JsonUtils.toJson(new QRBean(UNLOCK_OP, data));
        return base64Encode(qrJson);
    }

    public static String createAuditQrCode(String url) {
        QRBean.Data data = new QRBean.Data();
        data.url = url;
        String qrJson = JsonUtils.toJson(new QRBean(AUDIT_OP, data));
        return base64Encode(qrJson);
    }
}
