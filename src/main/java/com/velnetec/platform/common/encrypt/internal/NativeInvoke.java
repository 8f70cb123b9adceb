/*
 * Loads the zplatform_common native library on class initialization, then exposes its encrypt,
 * decrypt and version calls.
 */
package com.velnetec.platform.common.encrypt.internal;

public class NativeInvoke {
    static {
        System.loadLibrary("zplatform_common");
    }

    public native static byte[] encrypt(byte[] data, String key);

    public native static byte[] decrypt(byte[] data, String key);

    public native static int getVersion();
}
