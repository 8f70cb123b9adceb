/*
 * OkHttp interceptor that numbers each request from 1, counts the bytes its body writes, and times
 * the call down the chain. The records then go to the TrafficHandler. On success the handler
 * returns the response that is passed back to OkHttp; on failure it is told of the IOException
 * before that exception is rethrown.
 */
package app.fragment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class TimingInterceptor implements Interceptor {

    private static final String HOST_HEADER = "HOST";

    private final AtomicInteger requestCounter = new AtomicInteger(1);
    /**
     * Holds the byte count written by the wrapped request body, per thread.
     */
    private final ThreadLocal<Long> threadStartTime = new ThreadLocal<>();
    /**
     * 流量统计容器
     */
    private final TrafficHandler reporter;

    TimingInterceptor(TimingInterceptor.Builder builder) {
        // A handler is required; building without one throws IllegalStateException.
        if (builder.handler == null) {
            throw new IllegalStateException();
        }
        reporter = builder.handler;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        int requestId = requestCounter.getAndIncrement();
        Request request = chain.request();
        RequestBody requestBody = request.body();
        // Reset to 0 first, so a request without a body, or one whose body is never written,
        // reports 0 bytes rather than a count left by an earlier request on this thread.
        threadStartTime.set(0L);
        if (requestBody != null) {
            RequestBody wrappedBody = new RequestBody() {
                @Override
                public long contentLength() throws IOException {
                    return requestBody.contentLength();
                }

                @Override
                public MediaType contentType() {
                    return requestBody.contentType();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    TrafficInterceptor.CountingSink countingSink = new TrafficInterceptor.CountingSink(sink);
                    try {
                        BufferedSink bufferedSink = Okio.buffer(countingSink);
                        requestBody.writeTo(bufferedSink);
                        bufferedSink.flush();
                    } finally {
                        // Set in finally, so bytes written before a failure are still recorded.
                        threadStartTime.set(countingSink.getBytesWritten());
                    }
                }
            };
            // Rebuilding with the same method swaps in the counting body and leaves the rest of
            // the request unchanged.
            request = request.newBuilder().method(request.method(), wrappedBody).build();
        }
        Response response;
        Timing consume = new Timing();
        try {
            consume.startTime = System.currentTimeMillis();
            response = chain.proceed(request);
            // endTime is set only when proceed returns, so on failure the Timing passed to onError
            // has endTime 0.
            consume.endTime = System.currentTimeMillis();
        } catch (IOException e) {
            // The failure record takes its host from the HOST header, which may be absent; the
            // success record below uses the URL's host.
            TrafficInterceptor.RequestRecord requestInfo = new TrafficInterceptor.RequestRecord(requestId, request.url().toString(), request.method(), threadStartTime.get(), request.header(HOST_HEADER));
            reporter.onError(requestId, consume, requestInfo, e);
            throw e;
        }
        TrafficInterceptor.RequestRecord req = new TrafficInterceptor.RequestRecord(
                requestId, request.url().toString(), request.method(),
                threadStartTime.get(), request.url().host());
        // Body bytes are passed as 0 here; TrafficInterceptor fills them in when the body is
        // closed.
        TrafficInterceptor.ResponseRecord resp = new TrafficInterceptor.ResponseRecord(
                requestId, response.code(), 0, consume.startTime, consume.endTime, response);
        return reporter.execute(requestId, consume, req, resp);
    }

    public static class Builder {

        TrafficHandler handler;

        public Builder setHandler(TrafficHandler handler) {
            this.handler = handler;
            return this;
        }

        public TimingInterceptor build() {
            return new TimingInterceptor(this);
        }
    }

    public static class Timing {
        long startTime;
        long endTime;
    }
}
