/*
 * TrafficHandler that wraps each response body so the bytes the caller reads are counted. It
 * reports the request and response records to a TrafficReporter when that body is closed, or at
 * finalization if it never was. Failed exchanges go straight to the reporter's onFailure.
 * TimingInterceptor also uses the nested CountingSink and record classes to count request bytes
 * and carry per-request data.
 */
package app.fragment;

import android.util.Log;

import com.gardatia.emm.android.env.EnvBuildConfig;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

public class TrafficInterceptor implements TrafficHandler {

    private final TrafficReporter reporter;

    public TrafficInterceptor(TrafficReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public Response execute(int requestId, TimingInterceptor.Timing consume,
                            RequestRecord req, ResponseRecord resp) throws IOException {
        ResponseBody responseBody = resp.response.body();
        // The success report happens only once the returned response's body is closed, or dropped
        // and finalized.
        return resp.response.newBuilder()
                .body(new CountingResponseBody(responseBody, req, resp)).build();
    }

    @Override
    public void onError(int requestId, TimingInterceptor.Timing consume,
                        RequestRecord req, IOException e) {
        if (EnvBuildConfig.DEBUG) {
            // Log.d with a null message throws, so the message is passed through String.valueOf.
            Log.d("Error response:", String.valueOf(e.getMessage()));
        }
        reporter.onFailure(req, e);
    }

    public static final class CountingSource extends ForwardingSource {
        long bytesRead;

        CountingSource(Source delegate) {
            super(delegate);
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            // Only positive results are added, so the -1 at end of stream leaves the total
            // unchanged.
            long bytesRead = super.read(sink, byteCount);
            if (bytesRead > 0) {
                this.bytesRead += bytesRead;
            }
            return bytesRead;
        }
    }

    /**
     * An inner class so that close and finalize can reach the enclosing reporter.
     */
    class CountingResponseBody extends ResponseBody {
        final ResponseBody responseBody;
        final BufferedSource bufferedSource;
        final CountingSource countingSource;
        final RequestRecord requestRecord;
        final ResponseRecord responseRecord;
        final boolean contentLengthUnknown;
        boolean closed;

        CountingResponseBody(ResponseBody body, RequestRecord req, ResponseRecord resp) {
            responseBody = body;
            countingSource = new CountingSource(responseBody.source());
            // Callers read through this buffered source, so every byte they consume passes the
            // counter. Bytes never read are not counted.
            bufferedSource = Okio.buffer(countingSource);
            requestRecord = req;
            responseRecord = resp;
            // OkHttp leaves networkResponse null when the response did not come from the network,
            // such as a cache hit. Such bodies keep bodyBytes at its initial value.
            contentLengthUnknown = responseRecord.response.networkResponse() == null;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            return bufferedSource;
        }

        @Override
        public void close() {
            // Example: a caller reads 4096 bytes of a network response and then closes it, so
            // bodyBytes becomes 4096 before the reporter runs.
            if (!contentLengthUnknown) {
                responseRecord.bodyBytes = countingSource.bytesRead;
            }
            reporter.onSuccess(requestRecord, responseRecord);
            // closed is set before delegating, so finalize will not report this body a second
            // time.
            closed = true;
            responseBody.close();
        }

        @Override
        protected void finalize() throws Throwable {
            // Covers bodies that were never closed: it reports what has been read so far but does
            // not close the delegate.
            if (!closed) {
                if (!contentLengthUnknown) {
                    responseRecord.bodyBytes = countingSource.bytesRead;
                }
                reporter.onSuccess(requestRecord, responseRecord);
            }
            super.finalize();
        }
    }

    public static final class CountingSink extends ForwardingSink {
        long bytesWritten;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // Counted only after the delegate write returns, so a write that throws adds nothing.
            bytesWritten += byteCount;
        }

        public long getBytesWritten() {
            return bytesWritten;
        }
    }

    /**
     * Response side of a record. TimingInterceptor sets the id, code and times, and bodyBytes is
     * updated on close.
     */
    public static class ResponseRecord implements TrafficReporter.ResponseInfo {
        int id;
        int code;
        long bodyBytes;
        long startTime;
        long endTime;
        Response response;

        public ResponseRecord(int id, int code, long bodyBytes, long startTime, long endTime, Response response) {
            this.id = id;
            this.code = code;
            this.bodyBytes = bodyBytes;
            this.startTime = startTime;
            this.endTime = endTime;
            this.response = response;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public long getBodyBytes() {
            return bodyBytes;
        }

        @Override
        public long getStartTime() {
            return startTime;
        }

        @Override
        public long getEndTime() {
            return endTime;
        }

        @Override
        public ResponseBody getBody() {
            // Returns the original body, not the counting wrapper, so reads through it are not
            // counted.
            return response.body();
        }
    }

    /**
     * Request side of a record. bytes is the count written by the request body, or 0.
     */
    public static class RequestRecord implements TrafficReporter.RequestInfo {
        final int id;
        final String url;
        final String method;
        final String host;
        long bytes;

        public RequestRecord(int id, String url,
                             String method, long bytes, String host) {
            this.id = id;
            this.url = url;
            this.method = method;
            this.host = host;
            this.bytes = bytes;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public long getBytes() {
            return bytes;
        }

        @Override
        public String getHost() {
            return host;
        }
    }
}
