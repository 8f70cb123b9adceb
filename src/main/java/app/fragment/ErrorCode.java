/*
 * Result codes that the connections report to their listeners and callbacks.
 */
package app.fragment;

public enum ErrorCode {
    kEctOK,
    kEctSocket,
    kEctCheckTimeout,
    kEctServerClose,
    kEctRegisterFail,
    kEctSwitchShortLink, // 切换短链接
    kEctHttp,
    kEctLocalInvalid  // 客户端无效的长连接或短连接数据
}
