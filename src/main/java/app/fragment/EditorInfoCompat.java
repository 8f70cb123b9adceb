package app.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.inputmethod.EditorInfo;

/**
 * Access to the content MIME types of an {@link EditorInfo}; before API 25 they are kept in its extras.
 */
public final class EditorInfoCompat {

    /**
     * The two constants are kept as given, with no use in this class.
     */
    public static final int b = 0x80000000;

    public static final int a = 0x1000000;

    private static final String CONTENT_MIME_TYPES_KEY =
            "android.support.v13.view.inputmethod.EditorInfoCompat.CONTENT_MIME_TYPES";

    /**
     * Sets the MIME types that the editor accepts.
     *
     * @param editorInfo the {@link EditorInfo} to be modified.
     * @param contentMimeTypes the accepted MIME types.
     * @throws NullPointerException if {@code editorInfo} is {@code null}.
     */
    public static void setContentMimeTypes(
            @NonNull EditorInfo editorInfo, @Nullable String[] contentMimeTypes) {
        // API 25 added EditorInfo.contentMimeTypes; older releases carry the same list in extras
        // under a fixed key, so both sides must agree on that key.
        if (Build.VERSION.SDK_INT >= 25) {
            editorInfo.contentMimeTypes = contentMimeTypes;
        } else {
            // extras may be null on a fresh EditorInfo, so a Bundle is created before writing into
            // it.
            if (editorInfo.extras == null) {
                editorInfo.extras = new Bundle();
            }
            editorInfo.extras.putStringArray(CONTENT_MIME_TYPES_KEY, contentMimeTypes);
        }
    }

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Returns the MIME types that the editor accepts, or an empty array if none are set.
     *
     * @param editorInfo the {@link EditorInfo} to be queried.
     * @throws NullPointerException if {@code editorInfo} is {@code null}
     */
    @NonNull
    public static String[] getContentMimeTypes(EditorInfo editorInfo) {
        if (Build.VERSION.SDK_INT >= 25) {
            final String[] contentMimeTypes =
                    editorInfo.contentMimeTypes;
            // Callers always get an array, never null, whether the types were never set or set to
            // null.
            return contentMimeTypes == null ? EMPTY_STRING_ARRAY : contentMimeTypes;
        } else {
            if (editorInfo.extras == null) {
                return EMPTY_STRING_ARRAY;
            }
            final String[] contentMimeTypes = editorInfo.extras.getStringArray(CONTENT_MIME_TYPES_KEY);
            return contentMimeTypes == null ? EMPTY_STRING_ARRAY : contentMimeTypes;
        }
    }

    @Deprecated
    public EditorInfoCompat() {
    }
}
