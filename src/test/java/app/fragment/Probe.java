package app.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.velnetec.edu.mate.qrcode.QRBean;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import server.StandInServer;

/**
 * A Pipe that remembers which side was called and with what, and waits for it while the main
 * looper runs; plus the steps several tests share.
 */
class Probe<I, O> implements Pipe<I, O> {
    volatile boolean done;
    volatile boolean input;
    volatile Object value;

    @Override
    public void handleInput(I in) {
        value = in;
        input = true;
        done = true;
    }

    @Override
    public void handleOutput(O out) {
        value = out;
        done = true;
    }

    Probe<I, O> await() throws InterruptedException {
        for (int i = 0; i < 1000 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no answer", done);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T> T in() {
        assertTrue("failed: " + value, input);
        return (T) value;
    }

    static StandInServer server() throws IOException {
        return StandInServer.start();
    }

    /** Registers a new kid's phone (a serial not seen before); returns its ueid. */
    static String registerDevice() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN" + System.nanoTime());
        RoleStore.setParent(false);
        Probe<Boolean, String> probe = new Probe<>();
        new RegisterRequest(probe).register();
        probe.await().in();
        return UserConfigStore.getUeid();
    }

    /** Logs a parent in by SMS code; returns the uid. */
    static String loginParent(String phone) throws Exception {
        RoleStore.setParent(true);
        Probe<String, String> sms = new Probe<>();
        SmsCodeRequester.requestSmsCodeWithCallback(sms, phone);
        sms.await().in();
        Probe<String, String> login = new Probe<>();
        ParentRegistrar.registerWithCallback(login, phone, server().smsCode(phone));
        return login.await().in();
    }

    /** The logged-in parent scans the bind code of the device ueid. */
    static void bindKid(String ueid) throws Exception {
        QRBean.Data data = new QRBean.Data();
        data.ueid = ueid;
        data.gender = 1;
        Probe<String, String> bind = new Probe<>();
        RegKidRequest.regKid(bind, new QRBean("bind", data));
        bind.await().in();
    }
}
