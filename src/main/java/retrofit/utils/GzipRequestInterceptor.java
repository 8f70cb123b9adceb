/*
 * Compresses outgoing request bodies with gzip inside an OkHttp interceptor chain. intercept
 * replaces the body with a wrapper built by gzip and sets the Content-Encoding header. When OkHttp
 * writes the body, the wrapper streams the original through a GzipSink.
 */
package retrofit.utils;

import java.io.IOException;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GzipRequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Requests without a body, or already carrying a Content-Encoding, pass unchanged, so a
        // body is never compressed twice.
        if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }

        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), gzip(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }

    private RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return -1; // We don't know the compressed length in advance!
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink flushes the deflated data and writes the gzip trailer;
                // without it the sent body would be incomplete.
                gzipSink.close();
            }
        };
    }
}
