package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Another component reads and writes the app's preferences through the provider the manifest
 * declares; the key to read goes in the projection.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceProviderTest {

    private static final String NAME = "settings";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private Cursor query(int type, String key) {
        return resolver.query(PreferenceProvider.buildUri(NAME, 0, type), new String[]{key}, null, null, null);
    }

    private String single(int type, String key) {
        try (Cursor cursor = query(type, key)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void updateQueryAndClearThroughResolver() {
        ContentValues values = new ContentValues();
        values.put("name", "Ann");
        values.put("age", 9);
        values.put("bound", true);
        values.put("since", 1700000000000L);
        assertEquals(1, resolver.update(PreferenceProvider.buildUri(NAME, 0, PreferenceProvider.MATCH_ALL), values, null, null));

        assertEquals("Ann", single(PreferenceProvider.MATCH_STRING, "name"));
        assertEquals("9", single(PreferenceProvider.MATCH_INTEGER, "age"));
        assertEquals("1", single(PreferenceProvider.MATCH_BOOLEAN, "bound"));
        assertEquals("1700000000000", single(PreferenceProvider.MATCH_LONG, "since"));
        assertEquals("1", single(PreferenceProvider.MATCH_CONTAINS, "name"));
        assertEquals("0", single(PreferenceProvider.MATCH_CONTAINS, "nothing"));
        assertNull(query(PreferenceProvider.MATCH_STRING, "nothing"));
        try (Cursor all = query(PreferenceProvider.MATCH_ALL, null)) {
            assertEquals(4, all.getCount());
        }

        // A null value removes the key.
        values = new ContentValues();
        values.putNull("age");
        resolver.update(PreferenceProvider.buildUri(NAME, 0, PreferenceProvider.MATCH_ALL), values, null, null);
        assertEquals("0", single(PreferenceProvider.MATCH_CONTAINS, "age"));

        assertEquals(1, resolver.delete(PreferenceProvider.buildUri(NAME, 0, PreferenceProvider.MATCH_CLEAR), null, null));
        assertEquals("0", single(PreferenceProvider.MATCH_CONTAINS, "name"));
    }

    @Test
    public void stringSetComesBackOneRowPerItem() {
        PrefsFactory.getRawPrefs(context, NAME, 0).edit()
                .putStringSet("apps", new HashSet<>(Arrays.asList("a.b", "c.d"))).commit();
        Set<String> read = new HashSet<>();
        try (Cursor cursor = query(PreferenceProvider.MATCH_STRING_SET, "apps")) {
            while (cursor.moveToNext()) {
                read.add(cursor.getString(0));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("a.b", "c.d")), read);
    }
}
