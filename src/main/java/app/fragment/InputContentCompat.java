/*
 * Carries a content URI, its ClipDescription and an optional link URI. On API 25 and above it
 * delegates to the platform InputContentInfo, and below that it uses a plain value holder. The
 * public constructor picks the implementation from Build.VERSION.SDK_INT, while wrap adapts a
 * platform object that already exists. On API 25 and above, permission calls and the raw info pass
 * through to the platform object. The legacy holder ignores permission calls and reports no raw
 * info.
 */
package app.fragment;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.inputmethod.InputContentInfo;

public final class InputContentCompat {
    
    /**
     * Chosen once at construction; every public method delegates to it.
     */
    private final InputContentImpl impl;
    
    @android.support.annotation.RequiresApi(25)
    private static final class InputContentApi25 implements InputContentImpl {
        
        @NonNull
        final InputContentInfo inputContentInfo;
        
        /**
         * The argument is cast directly, so anything other than an InputContentInfo fails here
         * with a ClassCastException.
         */
        InputContentApi25(@NonNull Object inputContentInfo) {
            this.inputContentInfo = (InputContentInfo) inputContentInfo;
        }
        
        InputContentApi25(@NonNull Uri contentUri, @NonNull ClipDescription description,
            @Nullable Uri linkUri) {
            // Builds the platform object from the three values.
            inputContentInfo = new InputContentInfo(contentUri, description, linkUri);
        }
        
        
        @NonNull
        @Override
        public Uri getContentUri() {
            return inputContentInfo.getContentUri();
        }
        
        
        @NonNull
        @Override
        public ClipDescription getDescription() {
            return inputContentInfo.getDescription();
        }
        
        @Nullable
        @Override
        public Uri getLinkUri() {
            return inputContentInfo.getLinkUri();
        }
        
        @Nullable
        @Override
        public Object getRawInfo() {
            // Returns the wrapped platform object itself.
            return inputContentInfo;
        }
        
        @Override
        public void requestPermission() {
            // Asks the platform for temporary read access to the content URI.
            inputContentInfo.requestPermission();
        }
        
        @Override
        public void releasePermission() {
            inputContentInfo.releasePermission();
        }
    }
    
    /**
     * Only stores the three values, for platforms without InputContentInfo.
     */
    private static final class InputContentLegacy implements InputContentImpl {
        
        @NonNull
        private final Uri contentUri;
        
        @NonNull
        private final ClipDescription description;
        
        @Nullable
        private final Uri linkUri;
        
        InputContentLegacy(@NonNull Uri contentUri, @NonNull ClipDescription description,
            @Nullable Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }
        
        @NonNull
        @Override
        public Uri getContentUri() {
            return contentUri;
        }
        
        @NonNull
        @Override
        public ClipDescription getDescription() {
            return description;
        }
        
        @Nullable
        @Override
        public Uri getLinkUri() {
            return linkUri;
        }
        
        @Nullable
        @Override
        public Object getRawInfo() {
            return null;
        }
        
        /**
         * Nothing is granted below API 25, so this and releasePermission do nothing.
         */
        @Override
        public void requestPermission() {
        }
        
        
        @Override
        public void releasePermission() {
        }
    }
    
    /**
     * The shape that both implementations share, so the outer class never branches on the API
     * level after construction.
     */
    private interface InputContentImpl {
        
        @NonNull
        Uri getContentUri();
        
        @NonNull
        ClipDescription getDescription();
        
        @Nullable
        Uri getLinkUri();
        
        @Nullable
        Object getRawInfo();
        
        void requestPermission();
        
        void releasePermission();
    }
    
    public InputContentCompat(@NonNull Uri contentUri, @NonNull ClipDescription description,
        @Nullable Uri linkUri) {
        // The API level decides the implementation once, at construction.
        if (Build.VERSION.SDK_INT >= 25) {
            impl = new InputContentApi25(contentUri, description, linkUri);
        } else {
            impl = new InputContentLegacy(contentUri, description, linkUri);
        }
    }
    
    /**
     * Used only by wrap, which already holds an API 25 implementation.
     */
    private InputContentCompat(@NonNull InputContentImpl impl) {
        this.impl = impl;
    }
    
    @NonNull
    public Uri getContentUri() {
        return impl.getContentUri();
    }
    
    @NonNull
    public ClipDescription getDescription() {
        return impl.getDescription();
    }
    
    @Nullable
    public Uri getLinkUri() {
        return impl.getLinkUri();
    }
    
    @Nullable
    public static InputContentCompat wrap(@Nullable Object inputContentInfo) {
        
        if (inputContentInfo == null) {
            return null;
        }
        // Below API 25 there is no platform type to wrap, so the result is null even for non-null
        // input.
        if (Build.VERSION.SDK_INT < 25) {
            return null;
        }
        return new InputContentCompat(new InputContentApi25(inputContentInfo));
    }
    
    /**
     * @return the platform {@link Object} that consists of underlying info object. {@code null} if
     * there is no corresponding info object.
     */
    @Nullable
    public Object getRawInfo() {
        return impl.getRawInfo();
    }
    
    /**
     * On API 25 and above this is normally paired with releasePermission once the content has been
     * read. On older platforms both calls do nothing.
     */
    public void requestPermission() {
        impl.requestPermission();
    }
    
    public void releasePermission() {
        impl.releasePermission();
    }
}
