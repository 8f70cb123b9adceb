/*
 * Methods that the class HwMdmFacade loads by name must implement; that loaded object is cast to
 * this type. @Keep stops code shrinking from removing or renaming these members, because the
 * implementation is matched to them only at runtime.
 */
package com.velnetec.edu.mate.mdm;

import android.content.ComponentName;
import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public interface MdmInterface {
    ComponentName getAdmin();

    void setAdmin(ComponentName adminComponent);

    boolean isGPSTurnOn();

    boolean turnOnGps(boolean turnOn);

    /**
     * In MdmManager, isAdd is true when policies are applied and false when they are cleared for
     * the same package list.
     */
    boolean setPersistentApps(boolean isAdd , List<String> pkgs);

    boolean setAppPermissionTrusted(String appName);

    boolean setUninstallBlockApps(boolean isAdd , List<String> pkgs);

    /*根据包名杀死应用程序的进程
       */
    boolean killApplicationProcess(String pkgName);

    /*
     * 静默卸载本地安装的Apk
     */
    boolean silentUnInstallApk(String packageName);

    /*
     * 设置忽略频繁拉起的应用列表
     */
    boolean ignoreFrequentRelaunchAppList(boolean isigore, ArrayList<String> list);
    /**
     * 设置禁止取消激活设备管理的应用
     */
    boolean setDisabledDeactivateMdmPackages(boolean isAdd, List<String> packageNames);

    //将指定应用列为系统清理白名单里
    boolean setSuperWhiteListForHwSystemManger(boolean isAdd, ArrayList<String> list);

    // 外设允许列表
    boolean setDevicesAllowed(boolean isAdd, List<String> deviceIds);
}
