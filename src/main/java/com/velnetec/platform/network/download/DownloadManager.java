package com.velnetec.platform.network.download;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.velnetec.platform.network.download.internal.DownloadConfig;
import com.velnetec.platform.network.download.internal.DownloadProvider;
import com.velnetec.platform.network.download.internal.DownloadsContract;
import com.velnetec.platform.network.download.internal.HttpConfig;
import com.velnetec.platform.network.download.internal.ReceiverRegistration;
import com.velnetec.platform.performance.internal.IoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * To download a file, use the {@link DownloadRequest} to set any preferences and call
 * {@link #enqueue(DownloadRequest)} to add the request to the queue of pending downloads.
 * The download manager will download the file.
 * <p/>
 * This class contains specific classes for storing and querying information about downloads.
 * To get a {@link Cursor} with information about a specific downloads, build a
 * {@link DownloadQuery} object and pass it to {@link #query(DownloadQuery)}.
 */
@SuppressWarnings("unused")
public class DownloadManager {
    /**
     * Failure reasons reported through COLUMN_REASON. They start at 1000, above any HTTP status,
     * because errorCodeFor passes HTTP error codes through unchanged.
     */
    public static final int ERROR_UNKNOWN                   = 1000;
    public static final int ERROR_FILE_ERROR                = 1001;
    public static final int ERROR_HTTP_DATA_ERROR           = 1002;
    public static final int ERROR_HTTP_TRANSPORT            = 1004;
    public static final int ERROR_TOO_MANY_REDIRECTS        = 1005;
    public static final int ERROR_INSUFFICIENT_SPACE        = 1006;
    public static final int ERROR_DEVICE_NOT_FOUND          = 1007;
    public static final int ERROR_CANNOT_RESUME             = 1008;

    public static final String EXTRA_DOWNLOAD_KEY  = "extra_download_key";
    public static final String EXTRA_DOWNLOAD_ID   = "extra_download_id";
    public static final String EXTRA_CONTENT_TYPE  = "content_type";
    public static final String EXTRA_PROGRESS      = "progress";
    public static final String EXTRA_CURRENT_BYTES = "current_bytes";
    public static final String EXTRA_STATUS        = "status";

    /**
     * An intent is sent to the application when a successful download is complete.
     */
    public static final String ACTION_DOWNLOAD_SUCCEED = "com.velnetec.platform.networkDOWNLOAD_SUCCEED";
    /**
     * An intent is sent to the application when a download is failure.
     */
    public static final String ACTION_DOWNLOAD_FAILURE = "com.velnetec.platform.networkDOWNLOAD_FAILURE";
    /**
     * An intent is sent to the application when a download is change.
     */
    public static final String ACTION_DOWNLOAD_CHANGE  = "com.velnetec.platform.networkDOWNLOAD_CHANGE";
    private static final String PACKAGE_NAME = "com.velnetec.platform.network";
    public static final  String TAG                 = "DownloadManager";
    /**
     * @see #queryStatus(long)
     */
    public static final int     ERROR_NOT_FOUND     = 1024;
    public static final  String EXTRA_CLICK_DOWNLOAD_IDS  = "extra_click_download_ids";
    public static final  String ACTION_NOTIFICATION_CLICKED =
            "com.velnetec.platform.network.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
    /**
     * Set once by getInstance under the class lock.
     */
    static DownloadManager instance = null;
    /**
     * This matches the table's own column name, so ID selections use it without an alias.
     */
    public static final String COLUMN_ID                              = "_id";
    public static final String COLUMN_TITLE                           = "download_manager_title";
    public static final String COLUMN_DESCRIPTION                     = "download_manager_description";
    public static final String COLUMN_URI                             = "download_manager_uri";
    public static final String COLUMN_MEDIA_TYPE                      = "download_manager_media_type";
    public static final String COLUMN_TOTAL_SIZE                      = "download_manager_total_size";
    public static final String COLUMN_STATUS                          = "download_manager_status";
    public static final String COLUMN_REASON                          = "download_manager_reason";
    public static final String COLUMN_ENC_KEY                         = "download_manager_enc_key";
    public static final String COLUMN_LOCAL_FILENAME                  = "download_manager_local_filename";
    public static final String COLUMN_BYTES_SO_FAR                    = "download_manager_bytes_so_far";
    public static final String COLUMN_FILE_MD5                        = "download_manager_file_md5";
    public static final String COLUMN_LAST_MODIFIED                   = "download_manager_last_modified_timestamp";

    /**
     * Public status values of {@link #COLUMN_STATUS}; they also serve as the bits of
     * {@link DownloadQuery#setFilterByStatus(int)}.
     */
    public static final int STATUS_PENDING    = 1;
    public static final int STATUS_RUNNING    = 2;
    public static final int STATUS_PAUSED     = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED     = 16;
    /**
     * Each status is a single bit, so filters can combine them, e.g. STATUS_RUNNING |
     * STATUS_PAUSED = 6. New values must stay powers of two.
     */
    public static final int STATUS_CANCELED   = 32;

    /**
     * Guarded by synchronized (this) in registerReceiver and unregisterReceiver.
     */
    private             Map<IntentFilter, ReceiverRegistration> receivers     = new HashMap<>();
    private final       ContentResolver                         resolver;
    private             Context                                 appContext;

    private DownloadManager(Context context) {
        resolver = context.getContentResolver();
        // Only an application context is kept, because this instance lives in a static field and
        // outlives any one caller.
        if (context instanceof Application) {
            this.appContext = context;
        } else {
            this.appContext = context.getApplicationContext();
        }
    }

    /**
     * Returns the shared instance, created on first use.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used. Later calls return the same instance
            // whatever context they pass.
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    public static void setFileResolver(FileResolver resolver) {
        // These settings are static, so they apply to every DownloadManager user, not one
        // instance.
        DownloadConfig.fileResolver = resolver;
    }

    public static void setExecutor(Executor executor) {
        DownloadConfig.executor = executor;
    }

    public static void setHttpClientBuilder(Call.Factory builder) {
        DownloadConfig.httpClientBuilder = builder;
    }

    public static void setUserAgent(String userAgent) {
        DownloadConfig.userAgent = userAgent;
    }

    public static Call.Factory createHttpClientBuilder() {
        // Three durations of 60 * 1000 = 60000 ms, one minute each, are set on the builder.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.sslSocketFactory(HttpConfig.getSslSocketFactory(), HttpConfig.getTrustManager())
                .hostnameVerifier(HttpConfig.getHostnameVerifier())
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    public Uri getContentUri() {
        return DownloadsContract.DownloadsUris.getBaseUri(appContext);
    }

    /**
     * Build the constraint 'where' clause
     */
    static String buildIdSelection(long[] ids) {
        // For IDs {3, 7} this builds "(_id = ? OR _id = ? )". An empty array gives "()", so
        // callers must pass at least one ID.
        StringBuilder selection = new StringBuilder();
        selection.append("(");
        for (int i = 0; i < ids.length; ++i) {
            if (i > 0) {
                selection.append("OR ");
            }
            selection.append(DownloadManager.COLUMN_ID);
            selection.append(" = ? ");
        }
        selection.append(")");
        return selection.toString();
    }

    static String[] buildIdSelectionArgs(long[] ids) {
        // One argument per ID, in the same order as the placeholders from buildIdSelection.
        String[] selectionArgs = new String[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            selectionArgs[i] = Long.toString(ids[i]);
        }
        return selectionArgs;
    }

    /**
     * Deletes the downloads with the given IDs.
     */
    public int remove(long... ids) {
        return deleteByIds(ids);
    }

    /**
     * Deletes all downloads in the table.
     */
    public int removeAll() {
        // A null selection matches every row.
        return this.resolver.delete(getContentUri(), null, null);
    }

    private int deleteByIds(long... ids) {
        // Empty input is rejected as well as null, because buildIdSelection would produce "()".
        if (ids == null || ids.length == 0) {
            throw new IllegalArgumentException("input param 'ids' can't be null");
        }
        return this.resolver.delete(getContentUri(), buildIdSelection(ids), buildIdSelectionArgs
                (ids));
    }

    public Cursor query(DownloadQuery query) {
        // COLUMNS aliases the table columns to the public COLUMN_* names, and DownloadCursor then
        // translates status and reason.
        Cursor underlyingCursor = query.runQuery(this.resolver, COLUMNS, getContentUri());
        if (underlyingCursor == null) {
            return null;
        }
        return new DownloadCursor(underlyingCursor, getContentUri());
    }

    /**
     * Returns the public status of the download, or {@link #ERROR_NOT_FOUND} if there is none.
     */
    public int queryStatus(long id) {
        // Non-positive IDs are answered without querying.
        if (id <= 0) {
            return ERROR_NOT_FOUND;
        }
        int status = ERROR_NOT_FOUND;
        DownloadQuery query = new DownloadQuery();
        query.setFilterById(id);
        Cursor cursor = query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Read through DownloadCursor, so this is already a public STATUS_* value, not
                    // the internal one.
                    status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
                } else {
                    status = ERROR_NOT_FOUND;
                }
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }
        return status;
    }

    public int restart(long id) {
        ContentValues values = new ContentValues();
        int status = queryStatus(id);
        // A finished download is reset to zero bytes with its file path cleared, so it starts over
        // instead of resuming.
        if (status == STATUS_SUCCESSFUL) {
            values.put("cur", 0);
            values.put("total", -1);
            values.putNull("_data");
        }
        values.put("control", 0);
        // Internal status -1 maps to STATUS_PENDING in toPublicStatus.
        values.put("status", -1);
        return this.resolver.update(getContentUri(), values, buildIdSelection(new long[]{id}),
                buildIdSelectionArgs(new long[]{id}));
    }

    /**
     * Resume the download identified by the given ID.
     */
    public int resume(long id) {
        ContentValues values = new ContentValues();
        // control 0 resumes, 1 pauses and 2 stops; restart also writes 0.
        values.put("control", 0);
        return this.resolver.update(getContentUri(), values, buildIdSelection(new long[]{id}),
                buildIdSelectionArgs(new long[]{id}));
    }

    /**
     * Pause the downloads identified by the given IDs.
     *
     * @see #resume(long)
     */
    public int pause(long... idList) {
        // idList must hold at least one ID for the selection to be valid.
        ContentValues values = new ContentValues();
        values.put("control", 1);
        return this.resolver.update(getContentUri(), values, buildIdSelection(idList), buildIdSelectionArgs(idList));
    }

    /**
     * Stop the downloads identified by the given IDs.
     */
    public int stop(long... idList) {
        // Same rule as pause: idList must not be empty.
        ContentValues values = new ContentValues();
        values.put("control", 2);
        return this.resolver.update(getContentUri(), values, buildIdSelection(idList), buildIdSelectionArgs(idList));
    }

    /**
     * Enqueues the requests in one batch.
     *
     * @return the download ID of each request, or -1 for all of them if the batch failed
     */
    public Map<DownloadRequest, Long> enqueueAll(List<DownloadRequest> requests) {
        ArrayList<ContentProviderOperation> insertOperations = new ArrayList<ContentProviderOperation>(requests.size());
        for (DownloadRequest entry : requests) {
            ContentValues values = entry.toContentValues();
            insertOperations.add(ContentProviderOperation.newInsert(getContentUri())
                    .withValues(values)
                            .build()
            );
        }

        try {
            // Keyed by request, so the same request listed twice keeps only one ID.
            Map<DownloadRequest, Long> downloadIds = new HashMap<DownloadRequest, Long>(requests.size());
            ContentProviderResult[] results = this.resolver.applyBatch(DownloadProvider.getAuthority(appContext)
                    , insertOperations);
            // Batch results come back in the order of the operations, so result i belongs to
            // requests.get(i).
            for (int i = 0; i < results.length; i++) {
                downloadIds.put(requests.get(i), Long.parseLong(results[i].uri.getLastPathSegment()));
            }
            return downloadIds;
        } catch (Exception e) {
            Log.e(TAG, "enqueue", e);
            Map<DownloadRequest, Long> downloadIds = new HashMap<DownloadRequest, Long>(requests.size());
            for (DownloadRequest entry : requests) {
                downloadIds.put(entry, -1L);
            }
            return downloadIds;
        }
    }

    /**
     * Enqueue a new download.
     *
     * @param deliver collect the information for the entry of a given task.
     * @return the download ID, or -1 if the insert failed
     */
    public long enqueue(DownloadRequest deliver) {
        ContentValues values = deliver.toContentValues();
        Uri downloadUri = this.resolver.insert(getContentUri(), values);
        if (downloadUri == null) {
            return -1;
        }

        // The new download ID is the last path segment of the inserted row's URI, e.g. a URI
        // ending in /42 gives 42.
        long id = Long.parseLong(downloadUri.getLastPathSegment());
        return id;
    }

    /**
     * Writes straight to the given database instead of going through the content resolver.
     */
    public boolean enqueueInDatabase(DownloadRequest request, SQLiteDatabase db) {
        ContentValues values = request.toContentValues();

        long id = DownloadProvider.insertDownload(db, values);
        if (id == -1) {
            Log.e(DownloadManager.TAG, "enqueue download fail: " + values);
            return false;
        }

        // Headers are inserted after the download row because they need its new ID.
        if (!DownloadProvider.insertHeaders(db, id, values)) {
            Log.e(DownloadManager.TAG, "enqueue download header fail: " + values);
            return false;
        }
        return true;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        ReceiverRegistration registration;
        synchronized (this) {
            // Receivers that pass the same filter key share one registration.
            registration = receivers.get(filter);
            if (null == registration) {
                registration = new ReceiverRegistration(this.appContext, filter);
                receivers.put(filter, registration);
            }
        }
        // Called outside the lock so the registration's own work does not block other callers.
        registration.addReceiver(receiver);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        Map<IntentFilter, ReceiverRegistration> receivers2;
        synchronized (this) {
            // A copy is taken so that removeReceiver runs without holding this lock.
            receivers2 = new HashMap<IntentFilter, ReceiverRegistration>(this.receivers);
        }
        for (ReceiverRegistration registration : receivers2.values()) {
            registration.removeReceiver(receiver);
        }
        synchronized (this) {
            // only the first registration is checked
            Iterator<ReceiverRegistration> itr = this.receivers.values().iterator();
            if (itr.hasNext() && itr.next().isUnused()) {
                itr.remove();
            }
        }

    }

    public static class DownloadRequest {

        /**
         * Requests are hidden unless setVisibility is called.
         */
        private int                      visibility = VISIBILITY_HIDDEN;
        private List<Pair<String, String>> headers    = new ArrayList<Pair<String, String>>();
        private HttpUrl url;
        private String destination;
        private CharSequence mimeType;
        private String       entity;
        private CharSequence title;
        private CharSequence description;
        private String encKey;

        /**
         * This download is visible but only shows in the notification
         * while it's in progress.
         */
        public static final int VISIBILITY_VISIBLE = 0;

        /**
         * This download is visible and shows in the notifications while
         * in progress and after completion.
         */
        public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;

        /**
         * This download doesn't show in the UI or in the notifications.
         */
        public static final int VISIBILITY_HIDDEN = 2;

        /**
         * This download shows in the notifications after completion ONLY.
         */
        public static final int VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION = 3;

        /**
         * @param uri the HTTP URI to download.
         */
        public DownloadRequest(String uri) {
            this.url = HttpUrl.get(uri);
        }

        /**
         * Sets the local destination for the downloaded file.
         *
         * @param destinationFilePath the destination path
         * @return this object
         */
        public DownloadRequest setDestination(String destinationFilePath) {
            this.destination = destinationFilePath;
            return this;
        }

        /**
         * Adds an HTTP header to be included with the download request.  The header will be added
         * to
         * the end of the list.
         *
         * @param header HTTP header name
         * @param value  header value
         * @return this object
         * @see <a href="http://www.ietf.org/rfc/rfc2616.txt">HTTP/1.1 Message Headers</a>
         */
        public DownloadRequest addHeader(String header, String value) {
            if (header == null) {
                throw new NullPointerException("header cannot be null");
            }
            // The name is later joined to its value with ": ", so a colon in the name would make
            // the stored header ambiguous.
            if (header.contains(":")) {
                throw new IllegalArgumentException("header may not contain ':'");
            }
            if (value == null) {
                // A null value is stored as an empty header value, e.g. "X-Test: ".
                value = "";
            }
            headers.add(Pair.create(header, value));
            return this;
        }

        /**
         * Set the title of this download.
         *
         * @return this object
         */
        public DownloadRequest setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Set the MIME content type of this download.
         *
         * @param mimeType the MIME type
         * @return this object
         */
        public DownloadRequest setMimeType(CharSequence mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Set the description of this download.
         *
         * @return this object
         */
        public DownloadRequest setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        /**
         * @return this object
         */
        public DownloadRequest setEncKey(String encKey) {
            this.encKey = encKey;
            return this;
        }

        public DownloadRequest setEntity(String entity) {
            this.entity = entity;
            return this;
        }

        /**
         * Set the visibility of this download.
         *
         * @see #VISIBILITY_VISIBLE
         * @see #VISIBILITY_VISIBLE_NOTIFY_COMPLETED
         * @see #VISIBILITY_HIDDEN
         */
        public DownloadRequest setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        /**
         * Change this request into the ContentValues of a database row.
         */
        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("url", url.toString());
            // dest is always written, as null when no destination was set.
            values.put("dest", destination);
            if (!headers.isEmpty()) {
                putHeaders(values);
            }
            putIfNotNull(values, "title", title);
            putIfNotNull(values, "description", description);
            putIfNotNull(values, "entity", entity);
            putIfNotNull(values, "enc_key", encKey);
            // Optional fields are left out of the row when null.
            putIfNotNull(values, "mimetype", mimeType);
            values.put("visibility", visibility);

            return values;
        }

        private void putHeaders(ContentValues values) {
            int i = 0;
            for (Pair<String, String> header : headers) {
                String headerString = header.first + ": " + header.second;
                values.put("http_header_" + (i++), headerString);
            }
        }

        private void putIfNotNull(ContentValues values, String columnName, Object value) {
            if (value != null) {
                values.put(columnName, value.toString());
            }
        }

    }

    /**
     * This class encapsulates a query for the download manager.
     * The results of the query are returned as a {@link Cursor} object.  The
     * cursor contains the following columns to represent attributes of a download:
     * <dd> {@link DownloadManager#COLUMN_ID} </dd>
     * <dd> {@link DownloadManager#COLUMN_TITLE} </dd>
     * <dd> {@link DownloadManager#COLUMN_DESCRIPTION} </dd>
     * <dd> {@link DownloadManager#COLUMN_LOCAL_FILENAME} </dd>
     * <dd> {@link DownloadManager#COLUMN_STATUS} </dd>
     * <dd> {@link DownloadManager#COLUMN_BYTES_SO_FAR} </dd>
     * <dd> {@link DownloadManager#COLUMN_TOTAL_SIZE} </dd>
     * <dd> {@link DownloadManager#COLUMN_LAST_MODIFIED} </dd>
     */
    public static class DownloadQuery {

        /**
         * Constant for use with
         * {@link #orderBy} ascending
         */
        public static final int ORDER_ASCENDING  = 1;
        /**
         * Constant for use with
         * {@link #orderBy} descending
         */
        public static final int ORDER_DESCENDING = 2;

        private long[]   ids        = null;
        private Integer  flags      = null;
        /**
         * Without orderBy, results are newest first by last-modified time.
         */
        private String   orderColumn = "lastmod";
        private int      direction  = ORDER_DESCENDING;

        public DownloadQuery() {
        }

        /**
         * Include only the entity with the supplied IDs.
         *
         * @return this DownloadQuery object
         */
        public DownloadQuery setFilterById(long... ids) {
            this.ids = ids;
            return this;
        }

        /**
         * Include only the downloads whose public status matches the given bitmask
         * of STATUS_* values.
         *
         * @return this DownloadQuery object
         */
        public DownloadQuery setFilterByStatus(int flags) {
            this.flags = flags;
            return this;
        }

        /**
         * Change the sort order of the returned Cursor.
         *
         * @param column    only {@link DownloadManager#COLUMN_LAST_MODIFIED} and
         *                  {@link DownloadManager#COLUMN_TOTAL_SIZE} are supported.
         * @param direction either {@link #ORDER_ASCENDING} or {@link #ORDER_DESCENDING}
         * @return this object
         */
        public DownloadQuery orderBy(String column, int direction) {
            if (direction != ORDER_ASCENDING && direction != ORDER_DESCENDING) {
                throw new IllegalArgumentException("Invalid direction: " +
                        direction);
            }

            if (column.equals(DownloadManager.COLUMN_LAST_MODIFIED)) {
                orderColumn = "lastmod";
            } else if (column.equals(DownloadManager.COLUMN_TOTAL_SIZE)) {
                orderColumn = "total";
            } else {
                throw new IllegalArgumentException("Cannot order by " + column);
            }
            this.direction = direction;

            return this;
        }

        /**
         * @param projection list of columns to request
         * @return a Cursor
         */
        Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
            List<String> selectionParts = new ArrayList<String>();
            String[] selectionArgs = null;

            // The ID clause and its arguments come first. The status clauses are literal values
            // and add no arguments.
            if (ids != null) {
                selectionParts.add(buildIdSelection(ids));
                selectionArgs = buildIdSelectionArgs(ids);
            }
            if (flags != null) {
                List<String> parts = new ArrayList<String>();
                // Each public status bit expands to the internal statuses that map to it. For
                // example, STATUS_RUNNING | STATUS_SUCCESSFUL gives "(status='0' OR
                // status='200')".
                if ((flags & STATUS_RUNNING) != 0) {
                    parts.add(statusClause("=", 0));
                }
                if ((flags & STATUS_PAUSED) != 0) {
                    parts.add(statusClause("=", 194));
                    parts.add(statusClause("=", 1));
                }
                if ((flags & STATUS_PENDING) != 0) {
                    parts.add(statusClause("=", -1));
                    parts.add(statusClause("=", 193));
                }
                if ((flags & STATUS_CANCELED) != 0) {
                    parts.add(statusClause("=", 4));
                }
                if ((flags & STATUS_SUCCESSFUL) != 0) {
                    parts.add(statusClause("=", 200));
                }
                if ((flags & STATUS_FAILED) != 0) {
                    // Failures cover internal statuses from 400 up to but not including 600.
                    parts.add("(" + statusClause(">=", 400)
                            + " AND " + statusClause("<", 600) + ")");
                }
                selectionParts.add(parts.isEmpty() ? "" : "(" + joinClauses(" OR ", parts) + ")");
            }

            String selection = joinClauses(" AND ", selectionParts);

            // orderBy has already rejected any other value, so anything but ascending means
            // descending.
            String orderDirection = (direction == ORDER_ASCENDING ? "ASC" : "DESC");
            // The default is "lastmod DESC".
            String orderBy = orderColumn + " " + orderDirection;
            return resolver.query(baseUri, projection, selection, selectionArgs, orderBy);
        }

        private String joinClauses(String sep, Iterable<String> clauses) {
            StringBuilder selection = new StringBuilder();
            boolean first = true;
            for (String part : clauses) {
                if (!first) {
                    selection.append(sep);
                }
                selection.append(part);
                first = false;
            }
            return selection.toString();
        }

        /**
         * @return a SQL WHERE clause that matches downloads with the given internal status
         */
        private String statusClause(String op, int value) {
            // For ("=", 200) this gives "status='200'".
            return "status" + op + "'" + value + "'";
        }
    }

    /**
     * This class wraps a cursor returned by DownloadProvider and translates the internal
     * status column into the public {@link #COLUMN_STATUS} and {@link #COLUMN_REASON} values.
     */
    public static class DownloadCursor extends CursorWrapper {

        public DownloadCursor(Cursor cursor, Uri uri) {
            super(cursor);
        }

        @Override
        public int getInt(int columnIndex) {
            // This goes through getLong, so status and reason are translated for both getInt and
            // getLong.
            return (int) getLong(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            // The stored reason column is a constant text. Its value is computed here from the
            // status, and only through getInt and getLong.
            if (getColumnName(columnIndex).equals(COLUMN_REASON)) {
                int status = super.getInt(getColumnIndex(COLUMN_STATUS));
                return getReason(status);
            } else if (getColumnName(columnIndex).equals(COLUMN_STATUS)) {
                return toPublicStatus(super.getInt(getColumnIndex(COLUMN_STATUS)));
            } else {
                return super.getLong(columnIndex);
            }
        }

        /**
         * Returns the failure reason for a failed download, otherwise 0.
         */
        private long getReason(int status) {
            // Only failed downloads have a reason; every other status reads as 0.
            switch (toPublicStatus(status)) {
                case STATUS_SUCCESSFUL:
                    return 0;
                case STATUS_FAILED:
                    return errorCodeFor(status);
                default:
                    return 0;
            }
        }

        /**
         * Translate an internal download status into the public status.
         *
         * @throws AssertionError when the status is unknown and not a failure.
         */
        public static int toPublicStatus(int internalStatus) {
            switch (internalStatus) {
                case -1:
                    return STATUS_PENDING;
                case 0:
                    return STATUS_RUNNING;
                case 1:
                    return STATUS_PAUSED;
                case 4:
                    return STATUS_CANCELED;
                case 193:
                    return STATUS_PENDING;
                case 194:
                    return STATUS_PAUSED;
                case 200:
                    return STATUS_SUCCESSFUL;
                default:
                    if (DownloadsContract.DownloadsUris.isStatusFailure(internalStatus)) {
                        return STATUS_FAILED;
                    } else {
                        // Reading the status of a row with an unknown, non-failure internal status
                        // throws instead of returning a value.
                        throw new AssertionError("status not fail:" + internalStatus);
                    }
            }
        }

        /**
         * Translate a DownloadProvider failure reason (which may be an HTTP status code, among
         * other
         * possibilities) into one of the failure reasons usable by applications.
         *
         * @param status the internal download status
         * @see <a href="http://en.wikipedia.org/wiki/List_of_HTTP_status_codes">https://en
         * .wikipedia.org/wiki/List_of_HTTP_status_codes</a>
         */
        private long errorCodeFor(int status) {
            // HTTP error codes pass through unchanged, so a 404 reads as 404. Codes 488 to 499 are
            // not HTTP errors and are mapped below.
            if ((400 <= status && status < 488) || (500 <= status && status < 600)) {
                return status;
            }
            switch (status) {
                case 492:
                    // For example, internal status 492 becomes ERROR_FILE_ERROR (1001).
                    return ERROR_FILE_ERROR;
                case 493:
                case 494:
                    return ERROR_HTTP_DATA_ERROR;
                case 497:
                    return ERROR_TOO_MANY_REDIRECTS;
                case 198:
                    return ERROR_INSUFFICIENT_SPACE;
                case 199:
                    return ERROR_DEVICE_NOT_FOUND;
                case 489:
                    return ERROR_CANNOT_RESUME;
                case 495:
                    return ERROR_HTTP_TRANSPORT;
                default:
                    // Any failure status not listed above reads as ERROR_UNKNOWN (1000).
                    return ERROR_UNKNOWN;
            }
        }
    }

    /**
     * projection
     */
    public static final String[] COLUMNS = new String[]{
            COLUMN_ID,
            "_data AS " + COLUMN_LOCAL_FILENAME,
            "title AS " + COLUMN_TITLE,
            "description AS " + COLUMN_DESCRIPTION,
            "url AS " + COLUMN_URI,
            "status AS " + COLUMN_STATUS,
            "enc_key AS " + COLUMN_ENC_KEY,
            "md5 AS " + COLUMN_FILE_MD5,
            "total AS " + COLUMN_TOTAL_SIZE,
            "lastmod AS " + COLUMN_LAST_MODIFIED,
            "cur AS " + COLUMN_BYTES_SO_FAR,
            "mimetype AS " + COLUMN_MEDIA_TYPE,
            "'placeholder' AS " + COLUMN_REASON,
    };
}
