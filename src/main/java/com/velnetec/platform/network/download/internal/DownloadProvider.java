package com.velnetec.platform.network.download.internal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.network.download.DownloadManager;
import com.velnetec.platform.performance.internal.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

/**
 * Owns the downloads and their request headers, and runs one HTTP worker per download on
 * DownloadConfig's executor: started on insert and when control is set back to 0 (resume,
 * restart), stopped by control 1 (pause) or 2 (stop) or by deleting the row.
 */
public class DownloadProvider extends ContentProvider {
    private static final String TAG = "DownloadProvider";
    static final String TABLE_DOWNLOADS = "downloads";
    private static final String TABLE_HEADERS = "headers";
    private static final String HEADER_PREFIX = "http_header_";
    private static final String[] DOWNLOAD_COLUMNS = {"url", "dest", "title", "description", "entity",
            "enc_key", "mimetype", "visibility"};

    private static final int STATUS_PENDING = -1;
    private static final int STATUS_RUNNING = 0;
    private static final int STATUS_PAUSED = 1;
    private static final int STATUS_CANCELED = 4;
    private static final int STATUS_SUCCESS = 200;
    private static final int STATUS_FILE_ERROR = 492;
    private static final int STATUS_HTTP_DATA_ERROR = 494;
    private static final int STATUS_HTTP_TRANSPORT = 495;

    private static final Set<Long> RUNNING = Collections.synchronizedSet(new HashSet<Long>());

    private SQLiteOpenHelper helper;

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".DownloadProvider";
    }

    public static long insertDownload(SQLiteDatabase db, ContentValues values) {
        ContentValues row = new ContentValues();
        for (String column : DOWNLOAD_COLUMNS) {
            if (values.containsKey(column)) {
                row.put(column, values.getAsString(column));
            }
        }
        row.put("status", STATUS_PENDING);
        row.put("control", 0);
        row.put("lastmod", System.currentTimeMillis());
        return db.insert(TABLE_DOWNLOADS, null, row);
    }

    /**
     * Stores the "Name: value" texts of the http_header_N values under the download's id.
     */
    public static boolean insertHeaders(SQLiteDatabase db, long id, ContentValues values) {
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if (!entry.getKey().startsWith(HEADER_PREFIX)) {
                continue;
            }
            String header = String.valueOf(entry.getValue());
            int colon = header.indexOf(':');
            ContentValues row = new ContentValues();
            row.put("download_id", id);
            row.put("header", header.substring(0, colon).trim());
            row.put("value", header.substring(colon + 1).trim());
            if (db.insert(TABLE_HEADERS, null, row) == -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "zplatform_download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                        + " dest TEXT, title TEXT, description TEXT, entity TEXT, enc_key TEXT, mimetype TEXT,"
                        + " visibility INTEGER, status INTEGER, control INTEGER, cur INTEGER DEFAULT 0,"
                        + " total INTEGER DEFAULT -1, _data TEXT, md5 TEXT, lastmod INTEGER)");
                db.execSQL("CREATE TABLE " + TABLE_HEADERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " download_id INTEGER, header TEXT, value TEXT)");
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                if (DownloadConfig.fileResolver != null) {
                    DownloadConfig.fileResolver.prepareDatabase(db);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE_DOWNLOADS, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), baseUri());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = insertDownload(db, values);
        if (id == -1 || !insertHeaders(db, id, values)) {
            return null;
        }
        notifyChange();
        start(id);
        return ContentUris.withAppendedId(baseUri(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query(TABLE_DOWNLOADS, new String[]{"_id", "_data"}, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                if (cursor.getString(1) != null) {
                    new File(cursor.getString(1)).delete();
                }
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        for (long id : ids) {
            db.delete(TABLE_HEADERS, "download_id=?", new String[]{String.valueOf(id)});
        }
        int count = db.delete(TABLE_DOWNLOADS, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        values.put("lastmod", System.currentTimeMillis());
        int count = db.update(TABLE_DOWNLOADS, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        Integer control = values.getAsInteger("control");
        if (control != null && control == 0) {
            String where = selection == null ? "status!=?" : "(" + selection + ") AND status!=?";
            String[] args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{String.valueOf(STATUS_SUCCESS)});
            Cursor cursor = db.query(TABLE_DOWNLOADS, new String[]{"_id"}, where, args, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    start(cursor.getLong(0));
                }
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }
        return count;
    }

    private Uri baseUri() {
        return DownloadsContract.DownloadsUris.getBaseUri(getContext());
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(baseUri(), null);
    }

    private void start(final long id) {
        if (!RUNNING.add(id)) {
            return;
        }
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {
                    download(id);
                } finally {
                    RUNNING.remove(id);
                }
            }
        };
        (DownloadConfig.executor != null ? DownloadConfig.executor : AsyncTask.THREAD_POOL_EXECUTOR).execute(worker);
    }

    private void download(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] idArg = {String.valueOf(id)};
        String url;
        String dest;
        String data;
        String entity;
        String mimeType;
        Cursor cursor = db.query(TABLE_DOWNLOADS, new String[]{"url", "dest", "_data", "control", "entity", "mimetype"},
                "_id=?", idArg, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            int control = cursor.getInt(3);
            if (control != 0) {
                finish(id, cursor.getString(4), control == 1 ? STATUS_PAUSED : STATUS_CANCELED, null, 0, null);
                return;
            }
            url = cursor.getString(0);
            dest = cursor.getString(1);
            data = cursor.getString(2);
            entity = cursor.getString(4);
            mimeType = cursor.getString(5);
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        File file;
        try {
            file = data != null ? new File(data) : resolveFile(id, url, dest);
        } catch (IOException e) {
            ZLog.e(TAG, "resolve file of " + id + ": " + e);
            finish(id, entity, STATUS_FILE_ERROR, null, 0, null);
            return;
        }
        long current = file.exists() ? file.length() : 0;
        Request.Builder request = new Request.Builder().url(url);
        Cursor headers = db.query(TABLE_HEADERS, new String[]{"header", "value"}, "download_id=?", idArg, null, null, null);
        try {
            while (headers.moveToNext()) {
                request.addHeader(headers.getString(0), headers.getString(1));
            }
        } finally {
            IoUtils.closeQuietly(headers);
        }
        if (DownloadConfig.userAgent != null) {
            request.header("User-Agent", DownloadConfig.userAgent);
        }
        if (current > 0) {
            request.header("Range", "bytes=" + current + "-");
        }
        ContentValues values = new ContentValues();
        values.put("status", STATUS_RUNNING);
        values.put("_data", file.getAbsolutePath());
        db.update(TABLE_DOWNLOADS, values, "_id=?", idArg);
        notifyChange();

        Call.Factory client = DownloadConfig.httpClientBuilder != null ? DownloadConfig.httpClientBuilder : HttpClientHolder.callFactory;
        try (Response response = client.newCall(request.build()).execute()) {
            int code = response.code();
            boolean append = code == 206;
            if (!append && code != 200) {
                finish(id, entity, DownloadsContract.DownloadsUris.isStatusFailure(code) ? code : STATUS_HTTP_DATA_ERROR, null, current, mimeType);
                return;
            }
            if (!append) {
                current = 0;
            }
            ResponseBody body = response.body();
            MediaType type = body.contentType();
            if (mimeType == null && type != null) {
                mimeType = type.type() + "/" + type.subtype();
            }
            long total = body.contentLength() < 0 ? -1 : current + body.contentLength();
            values = new ContentValues();
            values.put("total", total);
            values.put("mimetype", mimeType);
            db.update(TABLE_DOWNLOADS, values, "_id=?", idArg);

            int lastProgress = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    values = new ContentValues();
                    values.put("cur", current);
                    // Only a row still set to run takes the progress; otherwise it was paused,
                    // stopped or removed.
                    if (db.update(TABLE_DOWNLOADS, values, "_id=? AND control=0", idArg) == 0) {
                        int control = readControl(db, idArg);
                        if (control > 0) {
                            finish(id, entity, control == 1 ? STATUS_PAUSED : STATUS_CANCELED, null, current, mimeType);
                        }
                        return;
                    }
                    int progress = total > 0 ? (int) (current * 100 / total) : -1;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        notifyChange();
                        broadcast(DownloadManager.ACTION_DOWNLOAD_CHANGE, id, entity, DownloadManager.STATUS_RUNNING, current, total, mimeType);
                    }
                }
            }
            finish(id, entity, STATUS_SUCCESS, md5(file), current, mimeType);
        } catch (IOException e) {
            ZLog.e(TAG, "download " + id + ": " + e);
            finish(id, entity, STATUS_HTTP_TRANSPORT, null, current, mimeType);
        }
    }

    private File resolveFile(long id, String url, String dest) throws IOException {
        File directory;
        String name;
        if (dest != null) {
            directory = new File(dest).getParentFile();
            name = new File(dest).getName();
        } else {
            directory = new File(getContext().getFilesDir(), "download");
            name = Uri.parse(url).getLastPathSegment();
            if (name == null || name.isEmpty()) {
                name = "download_" + id;
            }
        }
        File file = DownloadConfig.fileResolver != null
                ? DownloadConfig.fileResolver.resolveFile(directory, name) : new File(directory, name);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        return file;
    }

    private static int readControl(SQLiteDatabase db, String[] idArg) {
        Cursor cursor = db.query(TABLE_DOWNLOADS, new String[]{"control"}, "_id=?", idArg, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Records the end state of a run and sends its broadcast: success, failure, or change for a
     * pause or stop.
     */
    private void finish(long id, String entity, int status, String md5, long current, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("cur", current);
        if (status == STATUS_SUCCESS) {
            values.put("total", current);
            values.put("md5", md5);
        }
        values.put("lastmod", System.currentTimeMillis());
        helper.getWritableDatabase().update(TABLE_DOWNLOADS, values, "_id=?", new String[]{String.valueOf(id)});
        notifyChange();
        int publicStatus = DownloadManager.DownloadCursor.toPublicStatus(status);
        String action = status == STATUS_SUCCESS ? DownloadManager.ACTION_DOWNLOAD_SUCCEED
                : publicStatus == DownloadManager.STATUS_FAILED ? DownloadManager.ACTION_DOWNLOAD_FAILURE
                : DownloadManager.ACTION_DOWNLOAD_CHANGE;
        broadcast(action, id, entity, publicStatus, current, status == STATUS_SUCCESS ? current : -1, mimeType);
    }

    private void broadcast(String action, long id, String entity, int status, long current, long total, String mimeType) {
        Intent intent = new Intent(action);
        intent.setPackage(getContext().getPackageName());
        intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_KEY, entity);
        intent.putExtra(DownloadManager.EXTRA_STATUS, status);
        intent.putExtra(DownloadManager.EXTRA_CURRENT_BYTES, current);
        intent.putExtra(DownloadManager.EXTRA_PROGRESS, total > 0 ? (int) (current * 100 / total) : -1);
        intent.putExtra(DownloadManager.EXTRA_CONTENT_TYPE, mimeType);
        getContext().sendBroadcast(intent);
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return ByteString.of(digest.digest()).hex();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
