/*
 * Holds cross-process configuration in the MMKV instance from MmkvStores.multiProcess(): device
 * ids, server settings, an unlock password, kid and parent details, per-key unlock durations and
 * an image path. Writes use lock, encode, commit and unlock and return the commit result. Reads
 * decode without locking and return MMKV defaults unless the getter passes its own, as getKidName,
 * getMarket and the explicit false defaults do. Two setters convert units before storing: unlock
 * durations from minutes and the last upload from seconds, both to milliseconds.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.gardatia.cloudphone.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class UserConfigStore {

    private static final String ueidKey = "ueid";
    private static final String serverConfigKey = "ServerConfig";
    private static final String serverBindKey = "serverBind";
    private static final String serverUpgradeKey = "serverUpgrade";
    private static final String unlockPwdKey = "unlockPwd";
    private static final String kidNameKey = "kidName";
    private static final String parentTelKey = "parentTel";
    private static final String serverTelKey = "serverTel";
    private static final String lastUploadKey = "lastUpload";
    private static final String pwdHintKey = "PwdHint";
    private static final String wifiKey = "wifi";
    private static final String serialNumberKey = "serialNumber";
    private static final String unlockDurationSuffix = "_unlockDuration";
    private static final String unlockGuideKey = "k_unlockGuide";
    private static final String dUnlockGuideKey = "k_d_unlockGuide";
    private static final String deepCfgKey = "k_DeepCfg";
    private static final String marketKey = "k_market";
    private static final String imei2Key = "imei2";
    private static final String androidId2Key = "k_android_id2";
    private static final String childrenImgKey = "k_children_img";

    /**
     * Write helper for strings; the lock is held through commit so a concurrent writer to the same
     * store can't land between the encode and the commit.
     */
    private static boolean saveString(String key, String value) {
        MMKV store = MmkvStores.multiProcess();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    private static boolean saveBoolean(String key, boolean value) {
        MMKV store = MmkvStores.multiProcess();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    private static boolean saveInt(String key, int value) {
        MMKV store = MmkvStores.multiProcess();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    private static boolean saveLong(String key, long value) {
        MMKV store = MmkvStores.multiProcess();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    public static void clearAll() {
        MmkvStores.multiProcess().clearAll();
    }

    public static boolean setUeid(String ueid) {
        return saveString(ueidKey, ueid);
    }

    public static String getUeid() {
        return MmkvStores.multiProcess().decodeString(ueidKey);
    }

    public static boolean setServerBind(boolean flag) {
        return saveBoolean(serverBindKey, flag);
    }

    public static boolean isServerBind() {
        return MmkvStores.multiProcess().decodeBool(serverBindKey, false);
    }

    public static boolean setServerConfig(String value) {
        return saveString(serverConfigKey, value);
    }

    public static String getServerConfig() {
        return MmkvStores.multiProcess().decodeString(serverConfigKey);
    }

    public static boolean setServerUpgrade(boolean value) {
        return saveBoolean(serverUpgradeKey, value);
    }

    public static boolean isServerUpgrade() {
        return MmkvStores.multiProcess().decodeBool(serverUpgradeKey);
    }

    public static boolean setUnlockPwd(int unlockPwd) {
        return saveInt(unlockPwdKey, unlockPwd);
    }

    /**
     * Writes 0, the same value getUnlockPwd returns for a missing key, so a cleared password and
     * one never set read alike.
     */
    public static boolean clearUnlockPwd() {
        return setUnlockPwd(0);
    }

    public static int getUnlockPwd() {
        return MmkvStores.multiProcess().decodeInt(unlockPwdKey);
    }

    public static boolean setKidName(String kidName) {
        return saveString(kidNameKey, kidName);
    }

    /**
     * The fallback is the localized R.string.children text. It is fetched on every call, even when
     * a name is stored, because the argument is evaluated before decodeString runs.
     */
    public static String getKidName() {
        return MmkvStores.multiProcess().decodeString(kidNameKey, DialogUtil.getString(R.string.children));
    }

    /**
     * A null or empty number is rejected without writing and returns false.
     */
    public static boolean setParentTel(String tel) {
        if (TextUtils.isEmpty(tel)) {
            return false;
        }
        return saveString(parentTelKey, tel);
    }

    public static String getParentTel() {
        return MmkvStores.multiProcess().decodeString(parentTelKey);
    }

    /**
     * Writes a caller-supplied key into the same store as the named entries, so a key that matches
     * one of them, such as "lastUpload", overwrites it.
     */
    public static boolean setLong(String key, long value) {
        return saveLong(key, value);
    }

    public static long getLong(String key) {
        return MmkvStores.multiProcess().decodeLong(key);
    }

    /**
     * Takes minutes and stores milliseconds under the key plus "_unlockDuration": key "game" with
     * 30 stores 1800000 under "game_unlockDuration".
     */
    public static boolean setUnlockDuration(final String key, final long value) {
        long millis = TimeUnit.MINUTES.toMillis(value);
        return saveLong(key + unlockDurationSuffix, millis);
    }

    /**
     * Returns milliseconds, not the minutes passed to setUnlockDuration, or 0 if nothing was
     * stored for that key.
     */
    public static long getUnlockDuration(String key) {
        return MmkvStores.multiProcess().decodeLong(key + unlockDurationSuffix);
    }

    public static boolean setServerTel(String telephone) {
        if (TextUtils.isEmpty(telephone)) {
            return false;
        }
        return saveString(serverTelKey, telephone);
    }

    public static String getServerTel() {
        return MmkvStores.multiProcess().decodeString(serverTelKey);
    }

    /**
     * Takes seconds and stores milliseconds, so 90 becomes 90000; getLastUpload returns that
     * millisecond value.
     */
    public static boolean setLastUpload(long value) {
        long millis = TimeUnit.SECONDS.toMillis(value);
        return saveLong(lastUploadKey, millis);
    }

    public static long getLastUpload() {
        return MmkvStores.multiProcess().decodeLong(lastUploadKey);
    }

    public static boolean setPwdHint(boolean flag) {
        return saveBoolean(pwdHintKey, flag);
    }

    public static boolean isPwdHint() {
        return MmkvStores.multiProcess().decodeBool(pwdHintKey);
    }

    public static boolean setWifi(String wifi) {
        return saveString(wifiKey, wifi);
    }

    public static String getWifi() {
        return MmkvStores.multiProcess().decodeString(wifiKey);
    }

    public static boolean setImei2(String value) {
        return saveString(imei2Key, value);
    }

    public static String getImei2() {
        return MmkvStores.multiProcess().decodeString(imei2Key);
    }

    public static boolean setAndroidId2(String value) {
        return saveString(androidId2Key, value);
    }

    public static String getAndroidId2() {
        return MmkvStores.multiProcess().decodeString(androidId2Key);
    }

    public static boolean setSerialNumber(String value) {
        return saveString(serialNumberKey, value);
    }

    public static String getSerialNumber() {
        return MmkvStores.multiProcess().decodeString(serialNumberKey);
    }

    public static boolean markUnlockGuideShown() {
        return saveBoolean(unlockGuideKey, true);
    }

    /**
     * Defaults to false, so the guide counts as not shown until markUnlockGuideShown runs.
     */
    public static boolean isUnlockGuideShown() {
        return MmkvStores.multiProcess().decodeBool(unlockGuideKey, false);
    }

    public static boolean markDUnlockGuideShown() {
        return saveBoolean(dUnlockGuideKey, true);
    }

    public static boolean isDUnlockGuideShown() {
        return MmkvStores.multiProcess().decodeBool(dUnlockGuideKey, false);
    }

    public static boolean setDeepCfg(String value) {
        return saveString(deepCfgKey, value);
    }

    public static String getDeepCfg() {
        return MmkvStores.multiProcess().decodeString(deepCfgKey);
    }

    public static boolean setMarket(int value) {
        return saveInt(marketKey, value);
    }

    /**
     * Defaults to -1 rather than 0, so an unset market can be told apart from a stored 0.
     */
    public static int getMarket() {
        return MmkvStores.multiProcess().decodeInt(marketKey, -1);
    }

    public static boolean setChildrenImg(String value) {
        return saveString(childrenImgKey, value);
    }

    public static String getChildrenImg() {
        return MmkvStores.multiProcess().decodeString(childrenImgKey);
    }

    /**
     * Writes the bitmap as a PNG whose name puts the Clock.now() value in front of
     * "children_img.png", then stores that path. A clock value of 1000 gives "<internal img
     * dir>/1000children_img.png". The boolean returned is the result of setChildrenImg alone.
     */
    public static boolean saveChildrenImage(Bitmap bitmap) {
        String path = StoragePaths.getInternalImgPath() + "/" + Clock.now() + "children_img.png";
        FileUtils.saveBitmapAsPng(bitmap, new File(path));
        return setChildrenImg(path);
    }
}
