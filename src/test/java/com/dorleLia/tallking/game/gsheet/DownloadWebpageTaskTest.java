/*
 * Serves canned responses from a local HTTP server on a system-chosen port and checks what
 * DownloadWebpageTask passes to its callback. For a Google Visualization reply the callback gets
 * the table object inside setResponse(...), not the whole reply, and a plain JSON array arrives
 * inside an object under rows. A 404 reaches no callback.
 */
package com.dorleLia.tallking.game.gsheet;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadWebpageTaskTest {
    private HttpServer server;
    private final List<JSONObject> results = new ArrayList<>();

    @Before
    public void serveSheets() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/gviz", "/*O_o*/\ngoogle.visualization.Query.setResponse({\"version\":\"0.6\",\"table\":{\"rows\":[{\"c\":[{\"v\":\"a\"}]}]}});");
        serve("/plain", "[{\"name\":\"a\"},{\"name\":\"b\"}]");
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Downloads as the game does, idling the main looper until the callback arrives or time runs out. */
    private void download(String path) throws InterruptedException {
        // Counting from the current size lets the loop wait for one more result.
        int before = results.size();
        new DownloadWebpageTask(results::add).execute("http://127.0.0.1:" + server.getAddress().getPort() + path);
        // Waits up to 100 × 20 ms ≈ 2 s; the callback arrives only when the main looper is idled.
        for (int i = 0; i < 100 && results.size() == before; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void sheetResponseReachesTheCallbackAsItsInnerObject() throws Exception {
        download("/gviz");
        assertEquals(1, results.size());
        assertEquals("a", results.get(0).getJSONArray("rows").getJSONObject(0).getJSONArray("c").getJSONObject(0).getString("v"));
    }

    @Test
    public void plainArrayArrivesUnderRowsAndAFailedDownloadReachesNoCallback() throws Exception {
        download("/plain");
        assertEquals("b", results.get(0).getJSONArray("rows").getJSONObject(1).getString("name"));
        download("/missing");
        // The 404 download runs the loop's full two seconds and leaves the count at one.
        assertEquals(1, results.size());
    }
}
