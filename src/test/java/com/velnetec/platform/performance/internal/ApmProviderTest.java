package com.velnetec.platform.performance.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApmProviderTest {

    @Test
    public void netRecordWrittenThroughResolverIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();

        Uri net = Uri.parse(ApmProvider.CONTENT_SCHEME + ApmProvider.getAuthority(context) + "/" + ApmProvider.NET_PATH);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ApmProvider.URL_COLUMN, "http://service.example/api");
        values.put(ApmProvider.TYPE_COLUMN, 1);
        values.put(ApmProvider.COUNT_COLUMN, 512);
        values.put(ApmProvider.NET_TS_COLUMN, 1000L);
        assertNotNull(resolver.insert(net, values));

        // The app's own monitors may write net records meanwhile: read back this one.
        try (Cursor cursor = resolver.query(net, null, ApmProvider.NET_TS_COLUMN + "=?", new String[]{"1000"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(512, cursor.getInt(cursor.getColumnIndex(ApmProvider.COUNT_COLUMN)));
        }
        Uri unknown = Uri.parse(ApmProvider.CONTENT_SCHEME + ApmProvider.getAuthority(context) + "/nothing");
        assertNull(resolver.insert(unknown, values));
    }
}
