package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velnetec.edu.mate.qrcode.QRBean;
import com.velnetec.edu.mate.qrcode.QRBitmapUtils;
import com.velnetec.edu.mate.qrcode.QRSrcCreateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnlockUtilsTest {

    @Before
    public void setUp() {
        UserConfigStore.setUeid("ueid-42");
    }

    /** The text of a QR code the app drew, as a scanner reads it. */
    public static String text(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels))),
                // A generated code is a clean image: read it whole, as the app's one-module quiet
                // zone can defeat the camera-image finder-pattern search.
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void bindCodeScansBackToItsBeanAndAuditCodeToItsPage() throws Exception {
        QRBean bind = QRSrcCreateUtils.parseQrBean(QRSrcCreateUtils.base64Decode(
                text(QRBitmapUtils.createQrBitmap(QRSrcCreateUtils.createBindQrCode(), 400))));
        assertEquals(QRSrcCreateUtils.BIND_OP, bind.op);
        assertEquals("ueid-42", bind.data.ueid);
        assertEquals(DeviceInfo.getDeviceName(), bind.data.model);
        assertEquals(DeviceInfo.getPackageName2(), bind.opKey);

        assertEquals("http://kid.appvendor.example/halo/audit/ueid-42/com.game", text(UnlockUtils.createAuditQrCode("com.game")));
    }

    @Test
    public void onlyTheCodeOfTheShownQrUnlocksAndOnlyOnce() throws Exception {
        String url = text(UnlockUtils.createDeviceQrCode());
        assertTrue(url, url.startsWith("http://kid.appvendor.example/halo/mandev/ueid-42/"));
        int code = Integer.parseInt(url.substring(url.lastIndexOf('/') + 1));

        assertFalse(UnlockUtils.tryUnlock(code + 1, 0, "devices"));
        assertFalse(UnlockUtils.isWithinValidity("devices"));

        assertTrue(UnlockUtils.tryUnlock(code, 5, "devices"));
        assertTrue(UnlockUtils.isWithinValidity("devices"));
        assertFalse(UnlockUtils.isWithinValidity("com.game"));
        assertEquals(5 * 60_000L, UserConfigStore.getUnlockDuration("devices"));
        // The code is used up.
        assertFalse(UnlockUtils.tryUnlock(code, 5, "com.game"));
    }
}
