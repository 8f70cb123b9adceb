package retrofit.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.GzipSource;
import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class InterceptorsTest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Response post(OkHttpClient client, String json) throws Exception {
        return client.newCall(new Request.Builder().url(server.url("/api"))
                .post(RequestBody.create(JSON, json)).build()).execute();
    }

    @Test
    public void gzipInterceptorSendsCompressedBody() throws Exception {
        server.enqueue(new MockResponse());
        server.start();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new GzipRequestInterceptor()).build();
        post(client, "{\"ueid\":\"42\"}").close();

        RecordedRequest request = server.takeRequest();
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        assertEquals("{\"ueid\":\"42\"}", Okio.buffer(new GzipSource(request.getBody())).readUtf8());
    }

    @Test
    public void logInterceptorPassesBodiesOnAfterReadingThem() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody("{\"errno\":1}"));
        server.start();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LogInterceptor()).build();
        try (Response response = post(client, "{\"ueid\":\"42\"}")) {
            assertEquals("{\"errno\":1}", response.body().string());
        }
        assertEquals("{\"ueid\":\"42\"}", server.takeRequest().getBody().readUtf8());
    }
}
