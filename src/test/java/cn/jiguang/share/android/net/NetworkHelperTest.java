/*
 * Exercises the net package's HTTP helpers against a fresh Loopback server per test: GET arguments
 * and headers, rejected status codes turned into a JSON error, download file naming, the multipart
 * body source, the LRU cache and reflective calls. Most tests set the server's reply first, make
 * the call, then read the recorded request back from the server's queues. The download-naming
 * cases use one-shot raw servers instead, because the header names the client reads must keep
 * their case. Error cases parse the thrown message as JSON with "error" and "status" fields.
 */
package cn.jiguang.share.android.net;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {
    /**
     * Recreated before and stopped after every test, so replies and queued requests never carry
     * over between tests.
     */
    private Loopback server;

    @Before
    public void start() throws Exception {
        server = new Loopback();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds KVPair lists from alternating name and value arguments; a trailing name with no value
     * is dropped, so pairs("a") is empty, while a null value is kept, as the GET test needs for
     * "empty".
     */
    private static ArrayList<KVPair<String>> pairs(String... nameValues) {
        ArrayList<KVPair<String>> list = new ArrayList<KVPair<String>>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) list.add(new KVPair<String>(nameValues[i], nameValues[i + 1]));
        return list;
    }

    /**
     * The helpers report failures as a throwable whose message is a JSON object; this parses it so
     * tests can read single fields.
     */
    private static JSONObject errorOf(Throwable t) throws Exception {
        return new JSONObject(t.getMessage());
    }

    @Test
    public void getSendsTheArgumentsAndHeadersAndReturnsTheBody() throws Throwable {
        // The reply ends in a newline, yet the result expected below has no trailing newline while
        // the inner one stays.
        server.reply(200, "line 1\nline 2\n");
        NetworkTimeOut timeout = new NetworkTimeOut();
        // Only the read timeout is set; the other fields are left as constructed.
        timeout.readTimout = 3000;
        // The query assertion below fixes the encoding: a space becomes "+", an "&" inside a value
        // becomes %26 so it cannot split the query, a non-ASCII value goes out as percent-encoded
        // UTF-8 bytes, and a null value is sent as "empty=".
        String body = new NetworkHelper().httpGet(server.url("/search"), pairs("q", "a b&c", "lang", "\u4e2d", "empty", null),
                pairs("Authorization", "OAuth x"), timeout);
        assertEquals("line 1\nline 2", body);
        // request() waits up to 5 s, but the server queues the exchange before reading the body,
        // so it is already there once the GET has returned.
        HttpExchange got = server.request();
        assertEquals("/search", got.getRequestURI().getPath());
        // The raw query is compared so the encoding itself is checked, not the decoded text.
        assertEquals("q=a+b%26c&lang=%E4%B8%AD&empty=", got.getRequestURI().getRawQuery());
        assertEquals("OAuth x", got.getRequestHeaders().getFirst("Authorization"));
    }

    @Test
    public void repliesOutsideTheAcceptedCodesBecomeTheJsonOfBodyAndStatus() throws Throwable {
        // This body is itself JSON, yet it is expected back unchanged as a string under "error",
        // not merged into the outer object.
        String weiboError = "{\"error_code\":21327,\"error\":\"expired_token\"}";
        server.reply(400, weiboError);
        try {
            // Null arguments, headers and timeout are accepted.
            new NetworkHelper().httpGet(server.url("/get"), null, null, null);
            fail();
        } catch (Throwable t) {
            assertEquals(weiboError, errorOf(t).getString("error"));
            assertEquals(400, errorOf(t).getInt("status"));
        }
        server.reply(404, "gone");
        try {
            // downloadFile reports a refused status the same way, so the directory argument plays
            // no part here.
            new NetworkHelper().downloadFile(RuntimeEnvironment.getApplication(), server.url("/f.txt"), "unused", false, null);
            fail();
        } catch (Throwable t) {
            assertEquals("gone", errorOf(t).getString("error"));
            assertEquals(404, errorOf(t).getInt("status"));
        }
        // The Loopback sends an empty reply with no body (length -1); even this 2xx code is
        // expected to be refused by httpGet, with an empty "error".
        server.reply(204, "");
        try {
            new NetworkHelper().httpGet(server.url("/get"), null, null, null);
            fail();
        } catch (Throwable t) {
            assertEquals("", errorOf(t).getString("error"));
            assertEquals(204, errorOf(t).getInt("status"));
        }

        // The POST reply reader takes any 2xx and hands other codes on as the same JSON.
        server.reply(201, "created");
        HashMap<String, Object> captured = new HashMap<String, Object>();
        // The connection is opened here and handed straight to ResponseCapture, so only its reply
        // handling is tested; a 2xx body is expected in the map under "resp".
        new ResponseCapture(null, captured).onResponse((HttpURLConnection) new URL(server.url("/post")).openConnection());
        assertEquals("created", captured.get("resp"));
        server.reply(403, weiboError);
        try {
            // The map from the success case is reused; only the thrown JSON is checked.
            new ResponseCapture(null, captured).onResponse((HttpURLConnection) new URL(server.url("/post")).openConnection());
            fail();
        } catch (Throwable t) {
            assertEquals(weiboError, errorOf(t).getString("error"));
            assertEquals(403, errorOf(t).getInt("status"));
        }
    }

    @Test
    public void downloadNamesComeFromTheDispositionElseTheNullDigestAndAnExtension() throws Throwable {
        String dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl").getPath();
        byte[] data = {'d', 'a', 't', 'a'};
        NetworkHelper helper = new NetworkHelper();
        // Loopback.once is used because these header names are read by the client and must keep
        // their case; each once server answers a single request, so every download gets a new one.
        String url = Loopback.once("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=\"report.txt\"", data);
        assertEquals(new File(dir, "report.txt").getAbsolutePath(), helper.downloadFile(null, url + "/get?id=1", dir, false, null));
        // A filename containing "../" is expected to be cut to its last part, so the file lands
        // inside dir and not in its parent.
        url = Loopback.once("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=\"../up.txt\"", data);
        assertEquals(new File(dir, "up.txt").getAbsolutePath(), helper.downloadFile(null, url + "/get?id=2", dir, false, null));
        // No Content-Disposition here: the expected name is "null.json", and the saved bytes must
        // equal the reply body.
        url = Loopback.once("HTTP/1.1 200 OK\r\nContent-Type: application/json", data);
        String path = helper.downloadFile(null, url + "/files/list.json", dir, false, null);
        assertEquals(new File(dir, "null.json").getAbsolutePath(), path);
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(new File(path).toPath()));
        try {
            helper.downloadFile(null, Loopback.once("HTTP/1.1 200 OK\r\nContent-Type: text/plain", data) + "/files/list", dir, false, null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void multipartSourcesReadOneAfterAnotherAndAddUpTheirLengths() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "part.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{3, 4, 5});
        out.close();
        // Sources mix in-memory bytes, a file, an empty array and one more array, with lengths 2 +
        // 3 + 0 + 1 = 6, the total length() must report.
        FileDataSource bytes = new FileDataSource();
        bytes.setData(new byte[]{1, 2});
        FileDataSource path = new FileDataSource();
        path.setFile(file.getPath());
        FileDataSource empty = new FileDataSource();
        // The empty source sits between others; since the read loop below stops at the first read
        // that gives nothing, a 0-byte read there would cut off the last byte.
        empty.setData(new byte[0]);
        FileDataSource last = new FileDataSource();
        last.setData(new byte[]{6});
        CompositeSource body = new CompositeSource().addSource(bytes).addSource(path).addSource(empty).addSource(last);

        assertEquals(6, body.length());
        // Read as NetworkHelper writes a body: until the first read that gives nothing.
        InputStream in = body.getInputStream();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies until a read returns 0 or -1; getting all six bytes shows the empty part is
        // passed over without such a read.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) sent.write(buffer, 0, n);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, sent.toByteArray());
        // Once every source is used up, the stream reports end of data.
        assertEquals(-1, in.read());
    }

    @Test
    public void lruCacheDropsTheLeastRecentlyUsedEntry() {
        LruCache<String, Integer> cache = new LruCache<String, Integer>(3);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // Reading "a" makes it most recent, so the order from oldest is b, c, a and adding "d"
        // evicts "b" rather than "a".
        assertEquals(Integer.valueOf(1), cache.get("a"));
        cache.put("d", 4);
        assertNull(cache.get("b"));
        assertEquals(Integer.valueOf(3), cache.get("c"));
        // After the read of "c" the order from oldest is a, d, c, so adding "e" drops "a"; the
        // reads that follow leave e, d, c all present.
        cache.put("e", 5);
        assertNull(cache.get("a"));
        assertEquals(Integer.valueOf(4), cache.get("d"));
        assertEquals(Integer.valueOf(3), cache.get("c"));
        assertEquals(Integer.valueOf(5), cache.get("e"));
        // With capacity 1 each new key pushes out the only entry.
        LruCache<String, Integer> one = new LruCache<String, Integer>(1);
        one.put("a", 1);
        one.put("b", 2);
        assertNull(one.get("a"));
        assertEquals(Integer.valueOf(2), one.get("b"));
    }

    @Test
    public void callMethodPacksBoxedAndNullVariableArguments() throws Throwable {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two boxed Byte arguments are expected to be packed into the byte[] that writeBytes
        // takes, writing "ok".
        ReflectHelper.callMethod(out, "writeBytes", (byte) 'o', (byte) 'k');
        assertEquals("ok", out.toString());
        // Formatter.format takes a format and Object varargs; "a" and null must both land in that
        // array, the null printed as "null".
        assertEquals("a null", ReflectHelper.callMethod(new java.util.Formatter(), "format", "%s %s", "a", null).toString());
    }
}
