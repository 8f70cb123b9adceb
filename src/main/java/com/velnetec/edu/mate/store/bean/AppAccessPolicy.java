/*
 * Combines a plain package list with per-package AppAllowsBean limits and answers lookups by
 * package name, passing the caller's used time and current time on to the matching bean. The list
 * is checked before the map, so a package in both is decided by the list alone.
 */
package com.velnetec.edu.mate.store.bean;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 应用访问策略
 */
public class AppAccessPolicy {
    private final List<String> allowedPackages;
    private final Map<String, AppAllowsBean> allowsByPackage;

    /**
     * When allows is null, both collections are replaced with empty ones, so a non-null package
     * list passed with a null map is dropped; otherwise both arguments are stored as given.
     */
    public AppAccessPolicy(List<String> packageNameList,
                           Map<String, AppAllowsBean> allows) {
        if (allows == null){
            packageNameList = new ArrayList<>(0);
            allows = new ArrayMap<>(0);
        }
        this.allowedPackages = packageNameList;
        this.allowsByPackage = allows;
    }

    /**
     * 是否指定了策略
     */
    public boolean hasEntries() {
        return !allowsByPackage.isEmpty() || !allowedPackages.isEmpty();
    }

    /**
     * 是否允许打开指定包名的应用
     *
     * @param packageName  包名
     * @param usedDuration 已使用时长
     * @return 拒绝true,允许false
     */
    public boolean isAllowedNow(String packageName,
                                long usedDuration,
                                long timeInMillis) {
        // A listed package returns true at once, a mapped package returns true only when its bean
        // reports isExhausted, and an unknown package returns false.
        if (allowedPackages.contains(packageName)) {
            return true;
        } else if (allowsByPackage.containsKey(packageName)) {
            AppAllowsBean allote = allowsByPackage.get(packageName);
            // A key mapped to null yields false rather than throwing.
            return allote != null && allote.isExhausted(usedDuration, timeInMillis);
        } else {
            return false;
        }
    }

    /**
     * 是否临近时长耗尽或限定范围结束时间
     *
     * @param packageName  包名
     * @param usedDuration 已使用时长
     * @return 临近true,否则false
     */
    public boolean isNearExpiry(String packageName,
                                long usedDuration,
                                long timeInMillis) {
        // Only mapped packages can be near expiry; packages found only in the plain list return
        // false here.
        if (!allowsByPackage.containsKey(packageName)) {
            return false;
        }
        AppAllowsBean allote = allowsByPackage.get(packageName);
        return allote != null && allote.isNearExpiry(usedDuration, timeInMillis);
    }

    public boolean isListed(String packageName) {
        return allowedPackages.contains(packageName) || allowsByPackage.containsKey(packageName);
    }

    public AppAllowsBean getBean(String pkgName) {
        return allowsByPackage.get(pkgName);
    }
}
