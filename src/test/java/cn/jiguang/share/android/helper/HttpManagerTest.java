/*
 * Tests HttpManager's GET, POST, file upload and download calls against a Loopback server that
 * each test gets fresh and that stop shuts down. A test queues a reply with reply or once, calls
 * HttpManager, and then reads back the recorded request to check its method, path, headers and
 * body.
 */
package cn.jiguang.share.android.helper;

import cn.jiguang.share.android.net.KVPair;
import cn.jiguang.share.android.net.Loopback;
import cn.jiguang.share.android.net.NetworkTimeOut;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private Loopback server;

    @Before
    public void start() throws Exception {
        server = new Loopback();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void getWithUrlGivesTheBodyOfA200AndNullForOtherReplies() throws Exception {
        // The body contains a newline, so the equality check shows the whole body comes back and
        // not just its first line.
        server.reply(200, "{\"id\":7,\n\"name\":\"n\"}");
        assertEquals("{\"id\":7,\n\"name\":\"n\"}", HttpManager.httpGetWithUrl(server.url("/2/users/show.json?&uid=7")));
        HttpExchange got = server.request();
        assertEquals("GET", got.getRequestMethod());
        // The path and query reach the server exactly as given, ?& included.
        assertEquals("/2/users/show.json?&uid=7", got.getRequestURI().toString());

        server.reply(400, "{\"error_code\":21327}");
        // A non-200 status gives null rather than the error JSON, so the caller never sees
        // error_code 21327.
        assertNull(HttpManager.httpGetWithUrl(server.url("/2/users/show.json")));
    }

    @Test
    public void postThroughNetworkHelperFailsOnTheHiddenCharsetOfItsTextParts() throws Throwable {
        ArrayList<KVPair<String>> fields = new ArrayList<KVPair<String>>();
        fields.add(new KVPair<String>("status", "hello"));
        ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
        headers.add(new KVPair<String>("X-Token", "t1"));
        // Three-second limits keep a stalled connection from holding up the test.
        NetworkTimeOut timeout = new NetworkTimeOut();
        timeout.readTimout = 3000;
        timeout.connectionTimeout = 3000;
        // Three bytes written to the cache directory serve as the file part in the multipart case.
        File pic = new File(TestSdk.app().getCacheDir(), "pic.png");
        FileOutputStream out = new FileOutputStream(pic);
        out.write(new byte[]{1, 2, 3});
        out.close();

        // A form body is measured before connecting: nothing is sent.
        try {
            HttpManager.httpPost(server.url("/2/statuses/update.json"), fields, null, headers, timeout);
            fail();
        } catch (UnsupportedEncodingException expected) {
        }
        // A multipart body (file part, byte part) is opened after the request headers went out.
        for (Object part : new Object[]{pic.getPath(), new byte[]{4, 5}}) {
            // Each pass uses a different part value, first a file path and then raw bytes, and
            // both are expected to throw the same exception.
            try {
                HttpManager.httpPost(server.url("/2/statuses/upload.json"), fields, new KVPair<Object>("pic", part), headers, timeout);
                fail();
            } catch (UnsupportedEncodingException expected) {
            }
            // Because the headers had already gone out, the server did record a request, and its
            // method and headers are still checked.
            HttpExchange got = server.request();
            assertEquals("/2/statuses/upload.json", got.getRequestURI().getPath());
            assertEquals("POST", got.getRequestMethod());
            assertTrue(got.getRequestHeaders().getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
            // Chunked transfer shows the request declared no body length up front.
            assertEquals("chunked", got.getRequestHeaders().getFirst("Transfer-Encoding"));
            assertEquals("t1", got.getRequestHeaders().getFirst("X-Token"));
        }
    }

    @Test
    public void fileUploadsSendOneMultipartPartUnderTheHeadersBoundary() throws Exception {
        // The file holds the three bytes abc, which must appear verbatim inside the multipart
        // body.
        File pic = new File(TestSdk.app().getCacheDir(), "pic.png");
        Files.write(pic.toPath(), "abc".getBytes());
        String url = server.url("/upload");
        // The instance call is expected to return the status 200 and the static call the body ok,
        // with each sending one request.
        assertEquals(200, new HttpManager().httpPostFile(TestSdk.app(), url, 0, 0, false, pic, "pic"));
        assertEquals("ok", HttpManager.httpPostFile(url, pic, "pic"));
        // The two recorded requests are checked in the order they were sent, against the same
        // expected body.
        for (int i = 0; i < 2; i++) {
            String type = server.request().getRequestHeaders().getFirst("Content-Type");
            // The boundary is cut out of the Content-Type header; 9 is the length of "boundary=".
            String boundary = type.substring(type.indexOf("boundary=") + 9);
            // The whole body must be exactly one part, opened with --boundary and closed with
            // --boundary--, with CRLF line endings throughout.
            assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"pic.png\"\r\n"
                    + "Content-Type: application/octet-stream; charset=UTF-8\r\n\r\nabc\r\n--" + boundary + "--\r\n",
                    new String(server.body(), "UTF-8"));
        }
    }

    @Test
    public void downloadsStoreTheServedFileInTheFolder() throws Throwable {
        // Seven bytes are served and then compared byte for byte with the file that gets stored.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.reply(200, png);
        String url = server.url("/img/logo.png");
        String dir = new File(TestSdk.app().getCacheDir(), "dl").getPath();

        // The cache name is the URL's digest, which the hidden algorithm makes null.
        try {
            HttpManager.downloadCache(TestSdk.app(), url, dir, true, null);
            fail();
        } catch (NullPointerException expected) {
        }
        // once returns the address of a server that sends a single raw reply whose Content-Type is
        // image/png.
        String served = Loopback.once("HTTP/1.1 200 OK\r\nContent-Type: image/png", png) + "/img/logo.png";
        String path = HttpManager.downloadCache(TestSdk.app(), served, dir, false, null);
        // With false the call returns an absolute path inside dir, expected here as null.png,
        // holding the served bytes.
        assertEquals(new File(dir, "null.png").getAbsolutePath(), path);
        assertArrayEquals(png, Files.readAllBytes(new File(path).toPath()));

        final String[] result = new String[2];
        final CountDownLatch done = new CountDownLatch(1);
        // downloadImage reports through its listener, so a latch waits up to ten seconds for that
        // callback.
        HttpManager.downloadImage(url, dir, new HttpManager.DownloadListener() {
            @Override
            public void onResult(boolean success, String filePath) {
                result[0] = String.valueOf(success);
                result[1] = filePath;
                done.countDown();
            }
        });
        // await returns false on a timeout, which fails here instead of going on to read an empty
        // result.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("true", result[0]);
        // Unlike the downloadCache cases, the stored file is expected to be named after the URL's
        // last path segment, logo.png.
        assertEquals(new File(dir, "logo.png").getAbsolutePath(), result[1]);
        assertArrayEquals(png, Files.readAllBytes(new File(result[1]).toPath()));
    }
}
