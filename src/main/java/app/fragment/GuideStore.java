/*
 * Stores UI-side onboarding and profile state in the MMKV instance from MmkvStores.uiProcess():
 * guide and first-run flags, remembered times, parent details, image strings and query timestamps.
 * Writes go through lock, encode, commit and unlock, and most setters report the commit result,
 * though the void setters drop it. Reads decode without locking and fall back to MMKV defaults
 * when a key is absent. The exceptions are isFirstGp, which defaults to true, and getBirthday,
 * which passes null explicitly. clearAll empties the whole store.
 */
package app.fragment;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

public class GuideStore {

    private static final String guideKey = "guide";
    private static final String firstInitKey = "first_init";
    private static final String adaptKey = "adapt";
    private static final String firstGpKey = "firstGP";
    private static final String remindTimeKey = "k_remind_time";
    private static final String recordsDataKey = "k_records_data";
    private static final String aboutUsImgKey = "k_about_us_img";
    private static final String watchUsImgKey = "k_watch_us_img";
    private static final String hwFinishKey = "k_hw_finish";
    private static final String lastTopKey = "k_last_top";
    private static final String parentNameKey = "k_parent_name";
    private static final String parentHeadImgKey = "k_parent_himg";
    private static final String hasChildrenKey = "k_has_children";
    private static final String parentLoginKey = "k_parent_login";
    private static final String roleSuccessKey = "k_role_success";
    private static final String newVersionKey = "k_new_ver";
    private static final String birthdayKey = "k_birthday";
    private static final String devModelKey = "k_dev_model";
    private static final String manyKidKey = "k_many_kid";
    private static final String maxHourKey = "k_max_hour";
    private static final String timeoutRememberKey = "k_timeout_remember";
    private static final String queryKidKey = "k_query_kid";
    private static final String queryUpgradeKey = "k_query_upgrade";

    /**
     * Removes every key in the uiProcess store, not just the keys declared in this class.
     */
    public static void clearAll() {
        MmkvStores.uiProcess().clearAll();
    }

    /**
     * One write helper per value type; holding the lock through commit keeps each encode paired
     * with its commit against other writers on the same store.
     */
    private static boolean saveString(String key, String value) {
        MMKV store = MmkvStores.uiProcess();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    private static boolean saveLong(String key, long value) {
        MMKV store = MmkvStores.uiProcess();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    private static boolean saveBoolean(String key, boolean value) {
        MMKV store = MmkvStores.uiProcess();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    public static boolean setGuide(boolean guide) {
        MMKV store = MmkvStores.uiProcess();
        store.lock();
        store.encode(guideKey, guide);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    /**
     * False until setGuide(true) has been committed.
     */
    public static boolean isGuide() {
        return MmkvStores.uiProcess().decodeBool(guideKey);
    }

    /**
     * False until markFirstInit commits, so a fresh install or a cleared store reads as not yet
     * initialized.
     */
    public static boolean isFirstInit() {
        return MmkvStores.uiProcess().decodeBool(firstInitKey);
    }

    public static boolean markFirstInit() {
        MMKV store = MmkvStores.uiProcess();
        store.lock();
        store.encode(firstInitKey, true);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    public static boolean setAdapt(String adapt) {
        MMKV store = MmkvStores.uiProcess();
        store.lock();
        store.encode(adaptKey, adapt);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    /**
     * Returns null when setAdapt has never stored a value.
     */
    public static String getAdapt() {
        return MmkvStores.uiProcess().decodeString(adaptKey);
    }

    public static boolean setFirstGp(boolean flag) {
        return saveBoolean(firstGpKey, flag);
    }

    /**
     * Unlike the other flags this one defaults to true, so it reads true until setFirstGp(false)
     * is stored.
     */
    public static boolean isFirstGp() {
        return MmkvStores.uiProcess().decodeBool(firstGpKey, true);
    }

    public static boolean setRemindTime(long remindTime) {
        return saveLong(remindTimeKey, remindTime);
    }

    public static long getRemindTime() {
        return MmkvStores.uiProcess().decodeLong(remindTimeKey);
    }

    public static boolean setRecordsData(String data) {
        return saveString(recordsDataKey, data);
    }

    public static String getRecordsData() {
        return MmkvStores.uiProcess().decodeString(recordsDataKey);
    }

    public static boolean setAboutUsImg(String value) {
        return saveString(aboutUsImgKey, value);
    }

    public static String getAboutUsImg() {
        return MmkvStores.uiProcess().decodeString(aboutUsImgKey);
    }

    public static boolean setWatchUsImg(String value) {
        return saveString(watchUsImgKey, value);
    }

    public static String getWatchUsImg() {
        return MmkvStores.uiProcess().decodeString(watchUsImgKey);
    }

    public static boolean isHwFinish() {
        return MmkvStores.uiProcess().decodeBool(hwFinishKey);
    }

    /**
     * Only sets the flag to true; it returns to false only when clearAll empties the store.
     */
    public static boolean markHwFinish() {
        return saveBoolean(hwFinishKey, true);
    }

    /**
     * Records the current Clock.now() value instead of taking a parameter; getLastTop returns 0 if
     * this never ran.
     */
    public static boolean setLastTop() {
        long time = Clock.now();
        return saveLong(lastTopKey, time);
    }

    public static long getLastTop() {
        return MmkvStores.uiProcess().decodeLong(lastTopKey);
    }

    /**
     * Rejects a null or empty name without writing and returns false, so any earlier stored name
     * is kept.
     */
    public static boolean setParentName(String parentName) {
        if (TextUtils.isEmpty(parentName)) {
            return false;
        }
        return saveString(parentNameKey, parentName);
    }

    public static String getParentName() {
        return MmkvStores.uiProcess().decodeString(parentNameKey);
    }

    /**
     * Same guard as setParentName: a null or empty url leaves the stored value untouched and
     * returns false.
     */
    public static boolean setParentHeadImg(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return saveString(parentHeadImgKey, url);
    }

    public static String getParentHeadImg() {
        return MmkvStores.uiProcess().decodeString(parentHeadImgKey);
    }

    public static boolean setHasChildren(boolean flag) {
        return saveBoolean(hasChildrenKey, flag);
    }

    /**
     * The explicit false default matches MMKV's own, so an absent key and a stored false read the
     * same.
     */
    public static boolean hasChildren() {
        return MmkvStores.uiProcess().decodeBool(hasChildrenKey, false);
    }

    public static boolean setParentLogin(boolean flag) {
        return saveBoolean(parentLoginKey, flag);
    }

    public static boolean isParentLogin() {
        return MmkvStores.uiProcess().decodeBool(parentLoginKey, false);
    }

    public static boolean markRoleSuccess() {
        return saveBoolean(roleSuccessKey, true);
    }

    public static boolean isRoleSuccess() {
        return MmkvStores.uiProcess().decodeBool(roleSuccessKey, false);
    }

    /**
     * This setter and the ones below return nothing, so the commit result from the helper is
     * dropped and a failed write goes unreported.
     */
    public static void setNewVersion(String value) {
        saveString(newVersionKey, value);
    }

    public static String getNewVersion() {
        return MmkvStores.uiProcess().decodeString(newVersionKey);
    }

    public static void setBirthday(String birthday) {
        saveString(birthdayKey, birthday);
    }

    public static String getBirthday() {
        return MmkvStores.uiProcess().decodeString(birthdayKey, null);
    }

    public static void setDevModel(String devModel) {
        saveString(devModelKey, devModel);
    }

    public static String getDevModel() {
        return MmkvStores.uiProcess().decodeString(devModelKey);
    }

    public static void setManyKid(boolean flag) {
        saveBoolean(manyKidKey, flag);
    }

    public static boolean isManyKid() {
        return MmkvStores.uiProcess().decodeBool(manyKidKey);
    }

    /**
     * Widens the hour to a long for storage; getMaxHour narrows it back with a cast, which
     * round-trips exactly for any int.
     */
    public static void setMaxHour(int hour) {
        saveLong(maxHourKey, hour);
    }

    /**
     * Returns 0 when no value was stored.
     */
    public static int getMaxHour() {
        return (int) MmkvStores.uiProcess().decodeLong(maxHourKey);
    }

    public static void setTimeoutRemember(long time) {
        saveLong(timeoutRememberKey, time);
    }

    public static long getTimeoutRemember() {
        return MmkvStores.uiProcess().decodeLong(timeoutRememberKey);
    }

    public static void setQueryKid(long time) {
        saveLong(queryKidKey, time);
    }

    public static long getQueryKid() {
        return MmkvStores.uiProcess().decodeLong(queryKidKey);
    }

    public static void setQueryUpgrade(long time) {
        saveLong(queryUpgradeKey, time);
    }

    public static long getQueryUpgrade() {
        return MmkvStores.uiProcess().decodeLong(queryUpgradeKey);
    }
}
