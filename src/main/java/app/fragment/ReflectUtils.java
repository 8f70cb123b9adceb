package app.fragment;

import java.lang.reflect.Method;

/**
 * Calls hidden platform methods by name.
 */
public class ReflectUtils {

    /**
     * Calls target.name(args); paramTypes null means no parameters. Any failure, or a null
     * result, gives defaultValue.
     */
    public static Object invokeMethod(Object target, String name, Object defaultValue,
                                      Class<?>[] paramTypes, Object... args) {
        try {
            Method method = target.getClass().getMethod(name, paramTypes == null ? new Class[0] : paramTypes);
            method.setAccessible(true);
            Object result = method.invoke(target, args);
            return result == null ? defaultValue : result;
        } catch (Throwable t) {
            return defaultValue;
        }
    }
}
