package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnetec.platform.network.HttpResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final List<Long> progress = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void fileReachesServerInRangesOfOneSession() throws Exception {
        File file = tmp.newFile("log.zip");
        Files.write(file.toPath(), new byte[1024 * 1024 + 10]);
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse().setBody("done"));
        server.start();

        HttpResult result = new FileRangeUploader(RuntimeEnvironment.getApplication(), server.url("/up").toString(),
                Collections.singletonMap("Token", "t"), file, (total, current) -> progress.add(current)).upload();

        assertEquals(200, result.getCode());
        assertEquals("done", result.getBody());
        assertEquals("OK", result.getMessage());
        RecordedRequest first = server.takeRequest();
        RecordedRequest last = server.takeRequest();
        assertEquals("bytes 0-1048575/1048586", first.getHeader("X-Content-Range"));
        assertEquals("bytes 1048576-1048585/1048586", last.getHeader("X-Content-Range"));
        assertEquals(first.getHeader("Session-ID"), last.getHeader("Session-ID"));
        assertEquals("t", last.getHeader("Token"));
        assertEquals(10, last.getBodySize());
        assertEquals(Long.valueOf(file.length()), progress.get(progress.size() - 1));

        // An empty file goes as one empty range, without dividing by its zero length.
        server.enqueue(new MockResponse().setBody("empty"));
        HttpResult empty = new FileRangeUploader(RuntimeEnvironment.getApplication(), server.url("/up").toString(),
                null, tmp.newFile("empty.log"), (total, current) -> progress.add(current)).upload();
        assertEquals("empty", empty.getBody());
    }

    @Test
    public void fileReachesServerAsMultipartBody() throws Exception {
        File file = tmp.newFile("shot.png");
        Files.write(file.toPath(), "picture".getBytes("UTF-8"));
        server.enqueue(new MockResponse().setResponseCode(202).setBody("stored"));
        server.start();

        HttpResult result = new MultipartUploader(server.url("/media").toString(), Collections.singletonMap("Token", "t"),
                file, (total, current) -> progress.add(current)).execute();

        assertEquals(202, result.getCode());
        assertEquals("stored", result.getBody());
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"file\"; filename=\"shot.png\""));
        assertTrue(body.contains("picture"));
        assertEquals(Long.valueOf(7), progress.get(progress.size() - 1));
    }
}
