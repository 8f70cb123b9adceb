package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void urlImageReachesViewThenComesFromCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
        server.start();
        try {
            String url = server.url("/head.png").toString();
            ImageView first = new ImageView(RuntimeEnvironment.getApplication());
            ImageLoader.load(url, first);
            long end = System.currentTimeMillis() + 5000;
            while (first.getDrawable() == null) {
                if (System.currentTimeMillis() > end) {
                    fail("no image");
                }
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            assertEquals(4, first.getDrawable().getIntrinsicWidth());

            ImageView second = new ImageView(RuntimeEnvironment.getApplication());
            ImageLoader.load(url, second);
            assertNotNull(second.getDrawable());
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }
}
