/*
 * Operation keys that IpcDispatcher.dispatch switches on; the caller and the store host must use
 * the same strings.
 */
package com.gardatia.emm.framework.flux;

public interface StoreKeys {
    String STORE = "store";

    /**
     * 获取指定store的状态值
     */
    String STORE_STATE = "storestate_ipc";

    /**
     * 获取指对当前store的描述
     */
    String STORE_DESC = "storedesc_ipc";

    /**
     * 向指定store发送一个action
     */
    String STORE_ACTION = "storeaction_ipc";

    /**
     * 通知当前store，某些事件发生
     */
    String STORE_HANDLE_EVENT = "storehandle_event_ipc";

    /**
     * 注册远程Messenger
     */
    String STORE_REGISTER = "storeregister";

    /**
     * 取消注册
     */
    String STORE_UNREGISTER = "storeunregister";

    /**
     * 获取指定store的值
     */
    String STORE_STATE_SPEC_TYPE = "storestate_spec_type_ipc";

    /**
     * 获取数据
     */
    String STORE_HANDLE_FOR_RESULT = "storehandle_for_result_ipc";

    /**
     * 注册一个回调
     */
    String STORE_HANDLE_FOR_CALLBACK = "storehandle_for_callback_ipc";

    /**
     * 获取数据
     */
    String STORE_HANDLE_IMMEDIATE = "storehandle_immediate_ipc";

    /**
     * 创建一个可取消的信号
     */
    String STORE_CREATE_CANCELLABLE = "storecreate_cancellable";
}
