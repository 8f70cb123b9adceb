/*
 * Finds a logging class by name at run time and calls its static two-string method "i", so no
 * compile-time dependency is needed.
 */
package app.fragment;

import java.lang.reflect.Method;

/**
 * 通过反射调用ZLog.i，不直接依赖ZLog库。
 */
public class ZLogBridge {

    public static void logInfo(String tag, String infoString) {
        try {
            Class<?> zLogClazz = Class.forName("com.velnetec.platform.log.ZLog");
            Method methodLogOutFile = zLogClazz.getMethod("i", String.class, String.class);
            methodLogOutFile.invoke(null, tag, infoString);
        } catch (Throwable throwable) {
            // Failures, such as a missing class, are printed, never rethrown.
            throwable.printStackTrace();
        }
    }
}
