package app.fragment;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link SharedPreferences} over another one; string values pass through {@link #encode} and
 * {@link #decode}, which keep them as they are here.
 */
public class WrappedPrefs implements SharedPreferences {

    private final SharedPreferences prefs;

    public WrappedPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    protected String encode(String value) {
        return value;
    }

    protected String decode(String value) {
        return value;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>(prefs.getAll());
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (entry.getValue() instanceof String) {
                entry.setValue(decode((String) entry.getValue()));
            }
        }
        return all;
    }

    @Override
    public String getString(String key, String defValue) {
        String value = prefs.getString(key, null);
        return value == null ? defValue : decode(value);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> values = prefs.getStringSet(key, null);
        if (values == null) {
            return defValues;
        }
        Set<String> decoded = new HashSet<>();
        for (String value : values) {
            decoded.add(decode(value));
        }
        return decoded;
    }

    @Override
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public Editor edit() {
        final Editor editor = prefs.edit();
        return new Editor() {
            @Override
            public Editor putString(String key, String value) {
                editor.putString(key, value == null ? null : encode(value));
                return this;
            }

            @Override
            public Editor putStringSet(String key, Set<String> values) {
                Set<String> encoded = null;
                if (values != null) {
                    encoded = new HashSet<>();
                    for (String value : values) {
                        encoded.add(encode(value));
                    }
                }
                editor.putStringSet(key, encoded);
                return this;
            }

            @Override
            public Editor putInt(String key, int value) {
                editor.putInt(key, value);
                return this;
            }

            @Override
            public Editor putLong(String key, long value) {
                editor.putLong(key, value);
                return this;
            }

            @Override
            public Editor putFloat(String key, float value) {
                editor.putFloat(key, value);
                return this;
            }

            @Override
            public Editor putBoolean(String key, boolean value) {
                editor.putBoolean(key, value);
                return this;
            }

            @Override
            public Editor remove(String key) {
                editor.remove(key);
                return this;
            }

            @Override
            public Editor clear() {
                editor.clear();
                return this;
            }

            @Override
            public boolean commit() {
                return editor.commit();
            }

            @Override
            public void apply() {
                editor.apply();
            }
        };
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
