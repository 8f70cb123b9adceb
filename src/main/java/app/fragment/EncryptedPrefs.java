package app.fragment;

import android.content.Context;

/**
 * Preferences whose string values are stored through {@link PrefsFactory#getCodec()}.
 */
public class EncryptedPrefs extends WrappedPrefs {

    public EncryptedPrefs(Context context, String name, int mode) {
        super(context.getSharedPreferences(name, mode & ~PrefsFactory.MODE_SECURE));
    }

    @Override
    protected String encode(String value) {
        return PrefsFactory.getCodec().encode(value);
    }

    @Override
    protected String decode(String value) {
        return PrefsFactory.getCodec().decode(value);
    }
}
