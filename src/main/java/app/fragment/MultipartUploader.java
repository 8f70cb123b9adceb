/*
 * Builds one multipart/form-data POST holding a single file part at construction time, then sends
 * it synchronously through the shared call factory. The file is streamed from disk when the body
 * is written, with an optional progress callback each time the whole percent rises. execute reads
 * and closes the response, while executeRaw hands the open response to the caller.
 */
package app.fragment;

import com.velnetec.platform.network.HttpResult;
import com.velnetec.platform.network.download.internal.HttpClientHolder;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class MultipartUploader {

    private final Request request;

    /**
     * default upload params "file",
     * 默认multipart方式提交名称为"file"的文件
     */
    public MultipartUploader(String url, Map<String, String> headersArr, File file, UploadProgressListener listener) {
        this(url, headersArr, file, "file", file.getName(), listener);
    }

    @SuppressWarnings("WeakerAccess")
    public MultipartUploader(String url, Map<String, String> headersArr, File file, String name, String filename, UploadProgressListener listener) {
        // Both builder constructors declare the part as octet-stream with a UTF-8 charset
        // parameter.
        String mimeType = "application/octet-stream";
        MediaType contentType = MediaType.parse(mimeType + "; charset=UTF-8");
        RequestBody requestBody = buildFileBody(contentType, file, listener);
        MultipartBody.Part single = MultipartBody.Part.createFormData(name, filename, requestBody);
        // The request is built once here, so later changes to the caller's map or to the file name
        // do not affect it.
        Request.Builder builder = new Request.Builder().url(url).headers(Headers.of(headersArr))
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(single).build());
        request = builder.build();
    }

    /**
     * multipart方式提交请求,文件参数名为name,文件名为当前文件名称
     */
    public MultipartUploader(String url, Map<String, String> headers, String name, File file, UploadProgressListener listener) {
        String mimeType = "application/octet-stream";
        MediaType mediaType = MediaType.parse(mimeType + "; charset=UTF-8");
        RequestBody requestBody = buildFileBody(mediaType, file, listener);
        MultipartBody.Part part = MultipartBody.Part.createFormData(name, file.getName(), requestBody);
        Request.Builder req = new Request.Builder().url(url).headers(Headers.of(headers))
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(part).build());
        request = req.build();
    }

    public HttpResult execute() throws IOException {
        Call call = HttpClientHolder.callFactory.newCall(request);
        Response response = call.execute();
        try {
            return new HttpResult(response.code(),
                    response.body() == null ? null : response.body().string(), response.message());
        } finally {
            IoUtils.closeQuietly(response);
        }
    }

    public Response executeRaw() throws IOException {
        // The caller owns the returned response and must close it.
        return HttpClientHolder.callFactory.newCall(request).execute();
    }

    private RequestBody buildFileBody(final MediaType contentType, final File file, final UploadProgressListener listener) {
        return new RequestBody() {
            // Read when the body is created at construction, so a file that grows or shrinks later
            // still reports this length.
            final long length = file.length();

            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long cursor = 0;
                long lastPercent = 0;
                BufferedSource source = null;
                try {
                    source = Okio.buffer(Okio.source(file));
                    // exhausted() refills the source's buffer when it is empty, so each pass moves
                    // whatever one read brought in. The loop ends when the file has no more bytes.
                    while (!source.exhausted()) {
                        long bytesRead = source.buffer().size();
                        sink.write(source.buffer(), bytesRead);
                        cursor += bytesRead;
                        if (listener != null) {
                            // An empty file never enters the loop, so this division never sees a
                            // zero length. Example: 500 of 1000 bytes gives 50.
                            long progress = cursor * 100 / length;
                            if (progress > lastPercent) {
                                listener.onProgress(length, cursor);
                                lastPercent = progress;
                            }
                        }
                    }
                } finally {
                    IoUtils.closeQuietly(source);
                }
            }
        };
    }
}
