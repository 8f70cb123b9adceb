/*
 * Hands out named MMKV key-value stores, each opened by its fixed ID on every call. multiProcess
 * and appControl open in multi-process mode so several app processes can share them. The other
 * four open in single-process mode. The MMKV library must be initialised before any of these
 * methods is called.
 */
package app.fragment;

import com.tencent.mmkv.MMKV;

public class MmkvStores {
    private static final String MMKV_MANAGER_NAME = "MMKVManager";

    private static final String MULTI_PROCESS_ID = "multiProcess";
    private static final String DAEMON_PROCESS_ID = "daemonProcess";
    private static final String UI_PROCESS_ID = "uiProcess";
    private static final String APP_CONTROL_ID = "appControl";
    private static final String CALLS_ID = "calls";
    private static final String UI_RETAIN_ID = "uiRetain";

    public static MMKV multiProcess() {
        return MMKV.mmkvWithID(MULTI_PROCESS_ID, MMKV.MULTI_PROCESS_MODE);
    }

    public static MMKV daemonProcess() {
        return MMKV.mmkvWithID(DAEMON_PROCESS_ID, MMKV.SINGLE_PROCESS_MODE);
    }

    public static MMKV uiProcess() {
        return MMKV.mmkvWithID(UI_PROCESS_ID, MMKV.SINGLE_PROCESS_MODE);
    }

    public static MMKV appControl() {
        return MMKV.mmkvWithID(APP_CONTROL_ID, MMKV.MULTI_PROCESS_MODE);
    }

    public static MMKV calls() {
        return MMKV.mmkvWithID(CALLS_ID, MMKV.SINGLE_PROCESS_MODE);
    }

    public static MMKV uiRetain() {
        return MMKV.mmkvWithID(UI_RETAIN_ID, MMKV.SINGLE_PROCESS_MODE);
    }
}
