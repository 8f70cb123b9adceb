/*
 * Uploads one file as a series of POST requests of up to 1 MB each, labelled with an
 * X-Content-Range header and a Session-ID, so that an interrupted upload can resume. Progress is
 * kept in private SharedPreferences under two keys per file: the canonical path maps to the
 * session id, and the session id maps to a byte offset. uploadChunks prunes records of deleted
 * files, then loads or creates the session. It sends the chunks in order, saves the offset after
 * each 201 reply, and clears the session once the final chunk is sent.
 */
package app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.velnetec.platform.network.HttpResult;
import com.velnetec.platform.network.download.internal.HttpClientHolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class FileRangeUploader {
    private static final String LOG_TAG = "FileRangeUploader";
    private static final String PREFS_NAME = "com.velnetec.platform.network.upload.FileRangeUploader";
    /**
     * 1MB
     */
    private static final long CHUNK_SIZE = 1024L * 1024L;

    private static final MediaType MEDIA_TYPE_OCTET =
            MediaType.parse("application/octet-stream");

    private final File file;
    private final SharedPreferences prefs;
    private final UploadProgressListener progressListener;
    private final ChunkSender chunkSender;
    private final long totalLength;

    private SessionState session;
    private long lastReportedPercent;

    /**
     * In-memory copy of the saved record for the file being sent; loadSession sets it before any
     * chunk is built.
     */
    private static class SessionState {
        File file;
        String sessionId;
        /**
         * Offset of the first byte the server has not yet acknowledged with 201.
         */
        long cursor;

        SessionState(File file, String sessionId, long cursor) {
            this.file = file;
            this.sessionId = sessionId;
            this.cursor = cursor;
        }

        @Override
        public String toString() {
            return "file:" + file.getName() + "\t" + "sId:" + sessionId + "\t" + "Cur:" + cursor;
        }
    }

    public FileRangeUploader(Context context, File file,
                             ChunkSender sender,
                             UploadProgressListener progressListener) {
        this.file = file;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.progressListener = progressListener;
        this.chunkSender = sender;
        // Length is captured once; progress percentages divide by it.
        this.totalLength = file.length();
    }

    public FileRangeUploader(Context context, final String url, final Map<String, String> headers,
                             File file, UploadProgressListener progressListener) {
        this.file = file;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.progressListener = progressListener;

        final Headers baseHeaders;
        // A null header map becomes an empty set, so only the per-chunk headers are sent.
        if (headers != null) {
            baseHeaders = Headers.of(headers);
        } else {
            baseHeaders = Headers.of(Collections.emptyMap());
        }

        final Call.Factory client = HttpClientHolder.callFactory;

        this.chunkSender = new ChunkSender() {
            @Override
            public Response send(Headers additionalHeaders, RequestBody body) throws IOException {
                // The caller's headers come first and the chunk headers are appended after them,
                // so neither replaces the other.
                Headers headers = baseHeaders.newBuilder().addAll(additionalHeaders).build();
                Request request = new Request.Builder().url(url).headers(headers)
                        .post(body).build();
                Call call = client.newCall(request);
                return call.execute();
            }
        };
        totalLength = file.length();
    }

    /**
     * 同步方式开始传输
     *
     * @return HttpResult
     * @throws IOException
     */
    public HttpResult upload() throws IOException, UploadException {
        // A null response from the sender yields null. Otherwise the call returns the final
        // chunk's status, body text and message, and the response is closed.
        Response response = uploadChunks();
        if (response == null) {
            return null;
        }
        try {
            String charSet = null;
            if (response.body() != null) {
                charSet = response.body().string();
            }
            return new HttpResult(response.code(), charSet, response.message());
        } finally {
            IoUtils.closeQuietly(response);
        }
    }

    public Response uploadChunks() throws IOException, UploadException {
        // Pruning runs first, so a leftover record for a deleted file is gone before this file's
        // record is looked up.
        removeStaleRecords();
        loadSession(this.file);
        Response response = null;
        // Reset on each call so that progress for this run reports again from the resumed
        // position.
        lastReportedPercent = 0;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(this.file, "r");
            long cursor = this.session.cursor;
            long fileLength = raf.length();
            while (true) {
                raf.seek(cursor);
                long nextCursor = cursor + CHUNK_SIZE;
                // A chunk is sent as non-final only when bytes remain after it. For a 2621440-byte
                // file, offsets 0 and 1048576 go as full chunks. At 2097152 the next cursor,
                // 3145728, is not below the length, so the last 524288 bytes go as the final
                // chunk.
                if (nextCursor < fileLength) {
                    response = buildChunkRequest(raf, cursor, CHUNK_SIZE);
                    // Every non-final chunk must get 201. Its body is closed so the connection is
                    // released before the next chunk.
                    if (response.code() == 201) {
                        IoUtils.closeQuietly(response.body());
                        this.session.cursor = nextCursor;
                        // The offset is saved before moving on, so a crash after this point
                        // resumes at the next chunk instead of resending this one.
                        if (!saveSession()) {
                            throw new IOException("saveSession failed");
                        }
                        cursor = nextCursor;
                    } else {
                        // A 200 before the last chunk ends the session: the stored record is
                        // dropped and the next call starts from zero. Any other code keeps the
                        // record, so a retry resumes at this chunk.
                        if (response.code() == 200) {
                            clearSession(this.session.sessionId, this.session.file);
                        }
                        IoUtils.closeQuietly(response);
                        throw new UploadException(response.code(),
                                "expect for code 201:" + response.message());
                    }
                } else {
                    // The final length is fileLength - cursor: from 1 to CHUNK_SIZE bytes, or 0
                    // for an empty file. Its status code is not checked here, and the session is
                    // cleared whatever the reply.
                    response = buildChunkRequest(raf, cursor, (int) (fileLength - cursor));
                    clearSession(this.session.sessionId, this.file);
                    break;
                }
            }
        } catch (IOException e) {
            IoUtils.closeQuietly(response);
            throw e;
        } finally {
            IoUtils.closeQuietly(raf);
        }
        return response;
    }

    /**
     * Streams length bytes starting at offset; the Content-Range end is inclusive,
     * e.g. offset 0 length 1048576 gives "bytes 0-1048575/total".
     */
    private Response buildChunkRequest(final RandomAccessFile raf, final long offset, final long length)
            throws IOException {
        String contentRange = String.format(
                Locale.ROOT, "bytes %d-%d/%d", offset, offset + length - 1, this.file.length());
        RequestBody feedBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MEDIA_TYPE_OCTET;
            }

            @Override
            public long contentLength() throws IOException {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                byte[] buf = new byte[4096];
                int len;
                long write = 0;
                // Seeking here, rather than relying on the outer seek, means the body can be
                // written more than once and still starts at its offset each time.
                raf.seek(offset);
                while (write < length) {
                    int read = (int) (length - write);
                    if (read > buf.length) {
                        len = raf.read(buf, 0, buf.length);
                    } else {
                        len = raf.read(buf, 0, read);
                    }
                    // A read of -1 ends the loop even if fewer than length bytes have been
                    // written.
                    if (len != -1) {
                        if (len != 0) {
                            sink.write(buf, 0, len);
                            write += len;
                            reportProgress(offset + write);
                        }
                    } else {
                        break;
                    }
                }
                // This final call matters for a zero-length chunk, whose loop never runs: on an
                // empty file it reports 100 percent.
                reportProgress(offset + write);
            }
        };
        String disposition = "attachment;filename=\"" + this.file.getName() + "\"";
        Headers eHead = new Headers.Builder().add("X-Content-Range", contentRange)
                .add("Content-Disposition", disposition)
                .add("Session-ID", this.session.sessionId).build();
        return this.chunkSender.send(eHead, feedBody);
    }

    /**
     * commit writes synchronously and returns whether it succeeded, and uploadChunks turns a
     * failure into an IOException. Both keys are written in one edit.
     */
    private boolean saveSession() throws IOException {
        return this.prefs.edit()
                .putLong(this.session.sessionId, this.session.cursor)
                .putString(this.session.file.getCanonicalPath(), this.session.sessionId).commit();
    }

    private void removeStaleRecords() {
        SharedPreferences prefs = this.prefs;
        SharedPreferences.Editor edit = prefs.edit();
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Canonical-path keys are absolute and so begin with the separator, while other keys
            // are skipped. When the file is gone, both the path key and the session id it points
            // to are removed.
            if (key.startsWith(File.separator)) {
                File file = new File(key);
                if (!file.exists()) {
                    Log.e(LOG_TAG, "removeUnusedRecord:" + key);
                    edit.remove((String) value);
                    edit.remove(key);
                }
            }
        }
        edit.apply();
    }

    private void clearSession(String sessionId, File file) throws IOException {
        this.prefs.edit().remove(sessionId).remove(file.getCanonicalPath()).apply();
    }

    private void loadSession(File file) throws IOException {
        SharedPreferences prefs = this.prefs;
        // The digest is computed even when no record exists, because a new session id needs it as
        // its prefix.
        String sessionId = prefs.getString(file.getCanonicalPath(), null);
        String hash = HashUtils.fileDigest(file, (int) CHUNK_SIZE);
        if (sessionId != null) {
            String[] arr = sessionId.split("_");
            long cursor = prefs.getLong(sessionId, 0L);
            // A stored session is reused only when three things hold: its id splits on underscore
            // into exactly two parts, its saved offset is positive, and its first part equals the
            // fresh digest. Otherwise both keys are removed and a new session starts at 0.
            if (arr.length != 2 || cursor <= 0 || !TextUtils.equals(arr[0], hash)) {
                clearSession(sessionId, file);
            } else {
                this.session = new SessionState(file, sessionId, cursor);
                return;
            }
        }

        // The random suffix gives each new session its own id, even when the file content is the
        // same.
        String idPostfix = UUID.randomUUID().toString();
        idPostfix = HashUtils.digest(idPostfix);
        this.session = new SessionState(file, hash + "_" + idPostfix, 0);
    }

    private void reportProgress(long cursor) {
        if (progressListener == null) {
            return;
        }
        // Listener fires only when the whole percent rises, so at most about 100 callbacks per
        // upload.
        // An empty file is complete from the start.
        long percent = totalLength == 0 ? 100 : cursor * 100 / totalLength;
        // Example: totalLength 2097152 and cursor 524288 give 25. Later cursors that still round
        // down to 25 stay silent until 26 is reached.
        if (percent <= lastReportedPercent) {
            return;
        }
        lastReportedPercent = percent;
        progressListener.onProgress(totalLength, cursor);
    }

    public interface ChunkSender {
        Response send(Headers httpHeaders, RequestBody feed) throws IOException;
    }
}
