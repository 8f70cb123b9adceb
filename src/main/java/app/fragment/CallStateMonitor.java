package app.fragment;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.velnetec.platform.log.ZLog;

/**
 * Tells when a call starts (ringing or off-hook) and when the phone is idle again. Started on a
 * thread with a looper; the callbacks arrive there.
 */
public class CallStateMonitor {
    private static final String TAG = "CallStateMonitor";

    public interface CallStateCallback {
        void onActive();

        void onIdle();
    }

    private final CallStateCallback stateCallback;
    private PhoneStateListener listener;

    public CallStateMonitor(CallStateCallback callback) {
        this.stateCallback = callback;
    }

    public void startListening() {
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    stateCallback.onIdle();
                } else {
                    stateCallback.onActive();
                }
            }
        };
        try {
            telephony().listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            ZLog.e(TAG, "startListening: " + e);
        }
    }

    public void stopListening() {
        if (listener != null) {
            telephony().listen(listener, PhoneStateListener.LISTEN_NONE);
            listener = null;
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) DeviceInfo.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
