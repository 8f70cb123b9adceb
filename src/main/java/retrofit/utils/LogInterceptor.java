/*
 * Prints each request and response passing through an OkHttp chain: the request line, the headers
 * and, for three exact content types, the body after formatting by JSONTool. Any body it logs is
 * read fully into memory. That body is then replaced with a copy built from the read text, so
 * later stages still receive content.
 */
package retrofit.utils;

import java.io.IOException;
import java.net.Proxy;
import java.util.Locale;

import okio.Buffer;
import okhttp3.internal.http.RequestLine;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LogInterceptor implements Interceptor {
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String HTML_TYPE = "text/html; charset=utf-8";
    private static final String FORM_TYPE = "application/x-www-form-urlencoded";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // The start time is taken before the request is logged, so the reported duration includes
        // that logging.
        long t1 = System.nanoTime();
        RetrofitUtils.log(RequestLine.get(request, Proxy.Type.DIRECT));
        if (request.headers().size() != 0) {
            RetrofitUtils.log(request.headers().toString());
        }
        RequestBody requestBody = request.body();
        // Matching is by exact text after lowercasing: application/json; charset=UTF-8 is logged,
        // but plain application/json is not.
        if (requestBody != null && shouldLog(requestBody.contentType())) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            String string = buffer.readUtf8();

            RetrofitUtils.log(JSONTool.stringToJSON(string));

            requestBody = RequestBody.create(requestBody.contentType(), string);
            request = request.newBuilder().method(request.method(), requestBody).build();
        }
        Response response = chain.proceed(request);
        long t2 = System.nanoTime();
        // Nanoseconds divided by 1e6 give milliseconds, so 12,500,000 ns prints as 12.5ms.
        RetrofitUtils.log(String.format(Locale.getDefault(), "Received response for %s in %.1fms",
                response.request().url(), (t2 - t1) / 1e6d));


        RetrofitUtils.log(String.format(Locale.US, "%s %d %s",
                response.protocol(), response.code(), response.message()));
        if (response.headers().size() != 0) {
            RetrofitUtils.log(response.headers().toString());
        }
        ResponseBody responseBody = response.body();
        if (responseBody != null && shouldLog(responseBody.contentType())) {
            // string() consumes the body, so the returned response carries a fresh body built from
            // the same text.
            String Scp = responseBody.string();
            RetrofitUtils.log(JSONTool.stringToJSON(Scp));
            return response.newBuilder().body(ResponseBody.create(responseBody.contentType(), Scp)).build();
        } else {
            return response;
        }
    }

    private boolean shouldLog(MediaType mediaType) {
        if (mediaType == null) return false;
        String mt = mediaType.toString().toLowerCase();
        return JSON_TYPE.equals(mt) || HTML_TYPE.equals(mt) || FORM_TYPE.equals(mt);
    }
}
