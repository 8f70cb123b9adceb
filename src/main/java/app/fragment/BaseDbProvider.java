package app.fragment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

/**
 * A provider over one SQLite database: subclasses open the database and write the rows, this
 * class tells the observers of each uri that was changed.
 */
public abstract class BaseDbProvider extends ContentProvider {
    private SQLiteOpenHelper openHelper;

    @Override
    public boolean onCreate() {
        openHelper = createOpenHelper(getContext());
        return true;
    }

    protected abstract SQLiteOpenHelper createOpenHelper(Context context);

    protected SQLiteOpenHelper getOpenHelper() {
        return openHelper;
    }

    protected abstract Uri insertInternal(Uri uri, ContentValues values);

    protected abstract int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Uri result = insertInternal(uri, values);
        if (result != null) {
            notifyChange(Collections.singletonList(uri));
        }
        return result;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = updateInternal(uri, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(Collections.singletonList(uri));
        }
        return count;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = deleteInternal(uri, selection, selectionArgs);
        if (count > 0) {
            notifyChange(Collections.singletonList(uri));
        }
        return count;
    }

    protected void notifyChange(List<Uri> uris) {
        for (Uri uri : uris) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
