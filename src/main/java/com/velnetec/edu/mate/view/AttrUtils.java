/*
 * Static helpers for views: density conversions, reading raw XML attribute strings by name and
 * resolving them to strings, dimensions, colors or drawables, integer parsing with defaults,
 * enabling whole view trees, and reading one theme attribute at a time. Every attribute reader
 * starts from findRawAttribute and treats a value of the form "@" plus a decimal number as a
 * resource id to look up. Failed resource lookups are logged under TAG or printed, and give a
 * fallback instead of throwing. The class keeps no state.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velnetec.platform.log.ZLog;

import app.fragment.DeviceInfo;

public class AttrUtils {

    private static final String TAG = "com.velnetec.edu.mate.view.f";

    /**
     * dp to px
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive values: 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28 px. Negative results truncate toward zero instead.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * px to dp
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 100 px at density 3 gives 33.33 + 0.5, which is cast to 33 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * px to sp
     */
    public static int pxToSp(float pxValue) {
        // Uses the context from DeviceInfo rather than a passed one. scaledDensity includes the
        // user's font scale.
        final float scale = DeviceInfo.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * sp to px
     */
    public static int spToPx(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * get text attribute
     */
    public static String getTextAttribute(Context context, AttributeSet attrs) {
        return getStringAttribute(context, attrs, "text");
    }

    /**
     * get string attribute
     */
    public static String getStringAttribute(Context context, AttributeSet attrs, String attr) {
        String text = findRawAttribute(context, attrs, attr);
        // Only a reference whose part after "@" parses as a decimal id is resolved. Anything else,
        // or a failed lookup, returns the raw value unchanged.
        if (!TextUtils.isEmpty(text) && text.startsWith("@")) {
            int textId = parseIntOrDefault(text.substring(1), -1);
            if (textId != -1) {
                try {
                    text = context.getString(textId);
                } catch (Exception e) {
                    ZLog.e(TAG, e.toString());
                }
            }
        }
        return text;
    }

    public static int getDimensionAttribute(Context context, AttributeSet attrs, String attr) {
        String dimension = findRawAttribute(context, attrs, attr);
        if (!TextUtils.isEmpty(dimension)) {
            if (dimension.startsWith("@")) {
                int dimensionId = parseIntOrDefault(dimension.substring(1), -1);
                if (dimensionId != -1) {
                    // A failed pixel lookup falls out of this branch and ends at the final -1, the
                    // same value as a missing attribute or an unparsable reference.
                    try {
                        return context.getResources().getDimensionPixelSize(dimensionId);
                    } catch (Exception e) {
                        ZLog.e(TAG, e.toString());
                    }
                } else {
                    return dimensionId;
                }

            } else {
                // A non-reference value must be a bare integer; a value such as "16dp" yields -1.
                return parseIntOrDefault(dimension, -1);
            }
        }
        return -1;
    }

    /**
     * Returns null when the attribute is absent, when a reference cannot be parsed, or when the
     * lookup fails, so callers can tell "no color" apart from every real color int, including 0.
     */
    public static Integer getColorAttribute(Context context, AttributeSet attrs, String attr) {
        String color = findRawAttribute(context, attrs, attr);
        if (!TextUtils.isEmpty(color)) {
            if (color.startsWith("@")) {
                int colorId = parseIntOrDefault(color.substring(1), -1);
                if (colorId != -1) {
                    try {
                        return context.getResources().getColor(colorId);
                    } catch (Exception e) {
                        ZLog.e(TAG, e.toString());
                    }
                } else {
                    return null;
                }

            } else {
                // A literal value starting with "#" is parsed as a hex color; any other literal
                // is parsed as a decimal integer.
                if (color.startsWith("#")) {
                    return Color.parseColor(color);
                }
                return Integer.parseInt(color);
            }
        }
        return null;
    }

    public static Drawable getDrawableAttribute(Context context, AttributeSet attrs, String attr) {
        String drawable = findRawAttribute(context, attrs, attr);
        // Only references are resolved; any literal value yields null.
        if (!TextUtils.isEmpty(drawable) && drawable.startsWith("@")) {
            int drawableId = parseIntOrDefault(drawable.substring(1), -1);
            if (drawableId != -1) {
                try {
                    return context.getResources().getDrawable(drawableId);
                } catch (Exception e) {
                    ZLog.e(TAG, e.toString());
                }
            } else {
                return null;
            }

        }
        return null;
    }

    public static String findRawAttribute(Context context, AttributeSet attrs, String attr) {

        if (attrs != null) {
            // Returns the value of the first attribute whose name equals attr exactly, or null
            // when attrs is null or nothing matches.
            int count = attrs.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String name = attrs.getAttributeName(i);
                if (!TextUtils.isEmpty(name) && name.equals(attr)) {
                    return attrs.getAttributeValue(i);
                }
            }
        }
        return null;
    }

    public static int parseIntOrDefault(String str, int defValue) {
        int radix = 10;
        try {
            // Null or empty input returns defValue without logging. Other input is trimmed and
            // read in base 10, so " 42 " gives 42, while "0x10" is logged and gives defValue.
            if (!TextUtils.isEmpty(str)) {
                str = str.trim();
                return Integer.parseInt(str, radix);
            }
        } catch (Exception e) {
            ZLog.e(TAG, "str2Int error" + e.toString());
        }
        return defValue;
    }

    public static int parseIntWithRadix(String str, int defValue, int radix) {
        try {
            if (!TextUtils.isEmpty(str)) {
                str = str.trim();
                // For example, ("ff", -1, 16) gives 255. A radix that Integer.parseInt rejects
                // throws, is caught here, and yields defValue.
                return Integer.parseInt(str, radix);
            }
        } catch (Exception e) {
            ZLog.e(TAG, "str2Int radix error" + e.toString());
        }
        return defValue;
    }

    public static void setChildrenEnabled(ViewGroup vp, boolean enabled) {
        // vp itself is left as it is; only its descendants are changed, at every depth.
        int count = vp.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = vp.getChildAt(i);
            setViewTreeEnabled(view, enabled);
        }
    }

    private static void setViewTreeEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            vp.setEnabled(enabled);
            int count = vp.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = vp.getChildAt(i);
                setViewTreeEnabled(child, enabled);
            }
        } else {
            view.setEnabled(enabled);
        }
    }


    public static boolean getThemeBoolean(Context context, int attrResId, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        TypedArray a = null;
        try {
            // Resolves the single attribute against the context's theme. Index 0 is that
            // attribute, and an attribute the theme does not set gives defaultValue.
            a = context.getTheme().obtainStyledAttributes(
                    new int[]{attrResId});
            defaultValue = a.getBoolean(0, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                // Recycling in finally returns the TypedArray even when reading it fails.
                a.recycle();
            }
        }
        return defaultValue;
    }


    public static int getThemeInt(Context context, int attrResId, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(
                    new int[]{attrResId});
            // Same pattern as getThemeBoolean, reading the entry as an int.
            defaultValue = a.getInt(0, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        return defaultValue;
    }


    public static int getThemeColor(Context context, int attrResId, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(
                    new int[]{attrResId});
            // Color entries are read the same way; defaultValue is returned if the theme lacks the
            // attribute or the read fails.
            defaultValue = a.getColor(0, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        return defaultValue;
    }

}
