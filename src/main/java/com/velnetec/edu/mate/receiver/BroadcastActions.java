/*
 * Holds the action strings used to send and match broadcasts; the class has only constants. The
 * first four are literals that start with the same text as LOCAL_BROADCAST_PREFIX_OF_ACTION but
 * are not built from it, so editing that prefix does not change them.
 */
package com.velnetec.edu.mate.receiver;

/**
 * Every field is a compile-time constant, so classes that use one copy its value when compiled and
 * must be recompiled after a change here.
 */
public class BroadcastActions {

    /**
     * socket 连接成功的广播action
     */
    public static final String SOCKETIO_CONNECTED_ACTION = "uu.local.broadcast.SOCKETIO_CONNECTED";

    /**
     * socket 断开的广播action
     */
    public static final String SOCKETIO_DISCONNECTED_ACTION = "uu.local.broadcast.SOCKETIO_DISCONNECTED";


    /**
     * 安全检测的结果
     */
    public static final String VIOLATION_SINGLE_CHECK_ACTION = "uu.local.broadcast.VIOLATION_SINGLE_CHECK";

    /**
     * 更新本地缓存的策略
     */
    public static final String POLICY_UPDATED_ACTION = "uu.local.broadcast.POLICY_UPDATED";

    /**
     * 本地广播的前缀
     */
    public static final String LOCAL_BROADCAST_PREFIX_OF_ACTION = "uu.local.broadcast.";

    /**
     * emm 广播的前缀
     */
    public static final String EMM_PACKAGE_PREFIX = "com.gardatia.emm.android.";

    /**
     * From here on, each action except SIM_STATE_CHANGED_ACTION is EMM_PACKAGE_PREFIX plus its own
     * suffix, so changing the prefix changes all of them.
     */
    public static final String OPEN_POWER_ACTION = EMM_PACKAGE_PREFIX + "open_power";

    public static final String FINISH_ACTION = EMM_PACKAGE_PREFIX + "finish";

    public static final String HUAWEI_LAUNCHER_CHANGXIANG_ACTION = EMM_PACKAGE_PREFIX + "action_huawei_launcher_changxiang";

    /**
     * This and the two package actions append a system action name to the prefix, so the result is
     * a different string and a filter on it does not match the system broadcast.
     */
    public static final String CONNECTIVITY_CHANGE_ACTION = EMM_PACKAGE_PREFIX + "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String PACKAGE_ADDED_ACTION = EMM_PACKAGE_PREFIX + "android.intent.action.PACKAGE_ADDED";

    public static final String PACKAGE_REMOVED_ACTION = EMM_PACKAGE_PREFIX + "android.intent.action.PACKAGE_REMOVED";

    /**
     * A bare system string with no prefix, so it matches the platform's SIM state broadcast
     * directly.
     */
    public static final String SIM_STATE_CHANGED_ACTION = "android.intent.action.SIM_STATE_CHANGED";

    public static final String CLOSE_PASSWORD_VIEW_ACTION = EMM_PACKAGE_PREFIX + "action_close_password_view";

    public static final String ACTIVITY_CHANGE_MONITOR_ACTION = EMM_PACKAGE_PREFIX + "control.topmonitor.ActivityChangeMonitor";

    public static final String FORCE_CALL_FINISH_ACTION = EMM_PACKAGE_PREFIX + "action_force_call_finish";

    public static final String UNINSTALL_ACTION = EMM_PACKAGE_PREFIX + "action_uninstall";

    public static final String APP_UNINSTALL_FINISHED_ACTION = EMM_PACKAGE_PREFIX + "action_app_uninstall_finished";

    public static final String HUAWEI_LAUNCHER_ACTION = EMM_PACKAGE_PREFIX + "action_huawei_launcher";

    public static final String POP_LAUNCHER_ACTION = EMM_PACKAGE_PREFIX + "action_pop_launcher";

    public static final String HOME_SETTINGS_NORMAL_ACTION = EMM_PACKAGE_PREFIX + "action_home_settings_normal";

    public static final String CLEAR_DEFAULT_SETTINGS_ACTION = EMM_PACKAGE_PREFIX + "clear_default_settings";

    public static final String AUXILIARY_FUNCTION_SETTINGS_ACTION = EMM_PACKAGE_PREFIX + "auxiliary_function_settings";

    public static final String AUXILIARY_NO_SETTINGS_ACTION = EMM_PACKAGE_PREFIX + "auxiliary_no_settings";

    public static final String CONFIG_RETRIEVED_ACTION = EMM_PACKAGE_PREFIX + "action_config_retrieved";

    public static final String CLICK_HOME_ACTION = EMM_PACKAGE_PREFIX + "click_home";

    public static final String SHOW_SDK_UPDATE_TOAST_ACTION = EMM_PACKAGE_PREFIX + "show_sdk_update_toast";

    public static final String POLICIES_UPDATE_ACTION = EMM_PACKAGE_PREFIX + "policies_update";

    public static final String TERM_OF_VALIDITY_ACTION = EMM_PACKAGE_PREFIX + "term_of_validity";

    public static final String ELECTRONIC_FENCE_PUSH_ACTION = EMM_PACKAGE_PREFIX + "electronic_fence_push";

    public static final String SILENT_INSTALL_ACTION = EMM_PACKAGE_PREFIX + "action_silent_install";

    public static final String SILENT_UNINSTALL_ACTION = EMM_PACKAGE_PREFIX + "action_silent_uninstall";

    /**
     * Built the same way as the others: the prefix followed by act_d.
     */
    public static final String ACT_D_ACTION = EMM_PACKAGE_PREFIX + "act_d";

}
