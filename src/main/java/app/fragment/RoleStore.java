/*
 * Keeps a parent flag, a role-finished flag, a gender int and a uid string in the MMKV instance
 * from MmkvStores.uiRetain(). Writes use the same lock, encode, commit, unlock pattern as the
 * other stores and return the commit result. Reads fall back to false, 0 or null when a key is
 * missing.
 */
package app.fragment;

import com.tencent.mmkv.MMKV;

public class RoleStore {

    /**
     * Public integer role codes, 1 for parent and 2 for child; the role itself is stored here as
     * the boolean under isParentKey.
     */
    public static final int roleParent = 1;
    public static final int roleChild = 2;

    private static final String isParentKey = "k_is_parent";
    private static final String roleFinishKey = "k_role_finish";
    private static final String genderKey = "k_gender";
    private static final String uidKey = "k_uid";

    /**
     * Empties the entire uiRetain store, so the uid and the role flags are lost together.
     */
    public static void clearAll() {
        MmkvStores.uiRetain().clearAll();
    }

    private static boolean saveString(String key, String value) {
        MMKV store = MmkvStores.uiRetain();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    private static boolean saveBoolean(String key, boolean value) {
        MMKV store = MmkvStores.uiRetain();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    private static boolean saveInt(String key, int value) {
        MMKV store = MmkvStores.uiRetain();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    private static boolean saveLong(String key, long value) {
        MMKV store = MmkvStores.uiRetain();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    public static boolean setParent(boolean flag) {
        return saveBoolean(isParentKey, flag);
    }

    public static boolean isParent() {
        return MmkvStores.uiRetain().decodeBool(isParentKey, false);
    }

    public static boolean setRoleFinish(boolean flag) {
        return saveBoolean(roleFinishKey, flag);
    }

    public static boolean isRoleFinish() {
        return MmkvStores.uiRetain().decodeBool(roleFinishKey, false);
    }

    public static boolean setGender(int value) {
        return saveInt(genderKey, value);
    }

    /**
     * Returns 0 when no gender has been stored.
     */
    public static int getGender() {
        return MmkvStores.uiRetain().decodeInt(genderKey);
    }

    public static String getUid() {
        return MmkvStores.uiRetain().decodeString(uidKey);
    }

    public static boolean setUid(String uid) {
        return saveString(uidKey, uid);
    }
}
