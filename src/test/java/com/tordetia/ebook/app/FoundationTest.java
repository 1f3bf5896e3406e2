/*
 * Checks three base services without screens: LitePal row save, find, update and delete on
 * CollectBook; HttpRequests.getString with and without its cache flag; and the wire form of a
 * POST. The cached GET stores bodies as CacheBean rows keyed by url, and the test edits that row
 * to show when the stored body is served. The POST test points the "ebook.server" system property
 * at its own short-lived HttpServer and restores it to the shared server's URL in finally, so
 * later tests still reach the shared server.
 */
package com.tordetia.ebook.app;

import android.content.ContentValues;

import com.sun.net.httpserver.HttpServer;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The foundation's jobs: LitePal rows through the replacement, the cached GET and the form POST. */
public class FoundationTest extends ServerTest {

    @Test
    public void rowSavedIsFoundUpdatedAndDeletedByCondition() {
        CollectBook book = new CollectBook();
        book.setCollectId("1001");
        book.setName("星河剑歌");
        // save returns true on insert; the second row, with only collectId set, shows that the
        // conditions below touch only matching rows.
        assertTrue(book.save());
        CollectBook other = new CollectBook();
        other.setCollectId("1002");
        other.save();

        CollectBook found = DataSupport.where("collectId = ?", "1001").findFirst(CollectBook.class);
        assertEquals("星河剑歌", found.getName());

        ContentValues values = new ContentValues();
        values.put("name", "改名");
        // updateAll returns the number of rows changed, 1 here since only 1001 matches; the
        // following check confirms 1002 was left alone.
        assertEquals(1, DataSupport.updateAll(CollectBook.class, values, "collectId = ?", "1001"));
        assertEquals("改名", DataSupport.where("collectId = ?", "1001").findFirst(CollectBook.class).getName());
        assertEquals("1002", DataSupport.where("collectId = ?", "1002").findFirst(CollectBook.class).getCollectId());

        // One row is deleted, which leaves only 1002.
        assertEquals(1, DataSupport.deleteAll(CollectBook.class, "collectId = ?", "1001"));
        List<CollectBook> rest = DataSupport.findAll(CollectBook.class);
        assertEquals(1, rest.size());
        assertNull(DataSupport.where("collectId = ?", "1001").findFirst(CollectBook.class));
    }

    @Test
    public void cachedGetAsksIfModifiedSinceAndServesTheCacheOn304() throws Exception {
        // Requests to this host reach the server named by the ebook.server property, as the POST
        // test below relies on.
        String url = "https://api.bookserver.example/info/1001.html";
        // true is the cache flag; this first fetch stores the body as a CacheBean row for the url.
        String first = HttpRequests.getString(url, true);
        assertTrue(first.contains("星河剑歌"));
        CacheBean row = DataSupport.where("url = ?", url).findFirst(CacheBean.class);
        assertNotNull(row);

        // The server has not changed the page, so it answers 304 and the stored body is served.
        ContentValues marked = new ContentValues();
        // The marker body exists only in the database, so getting it back shows the stored copy
        // was served instead of a body from the network.
        marked.put("data", "{\"status\":1,\"data\":{\"name\":\"cached\"}}");
        DataSupport.updateAll(CacheBean.class, marked, "url = ?", url);
        assertTrue(HttpRequests.getString(url, true).contains("cached"));

        // Without the cache flag the server is asked plainly and its body comes back.
        assertTrue(HttpRequests.getString(url, false).contains("星河剑歌"));
    }

    @Test
    public void postReachesTheServerAsAFormPost() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> seen = new AtomicReference<>();
        // The handler records the method, path and raw body as one string and answers with a small
        // JSON body.
        probe.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.set(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
            byte[] out = "{\"status\":1,\"data\":{\"result\":0}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        probe.start();
        System.setProperty("ebook.server", "http://127.0.0.1:" + probe.getAddress().getPort());
        try {
            Map<String, String> params = new HashMap<>();
            params.put("action", "checkusername");
            params.put("username", "reader");
            AtomicReference<JSONObject> result = new AtomicReference<>();
            // The parameters go as a map and execute runs asynchronously; await then blocks until
            // the callback has stored the JSON.
            HttpRequests.newRequest(RuntimeEnvironment.getApplication(), HttpRequests.HttpMethod.post)
                    .url("https://api.bookserver.example/BookAction.aspx").params(params)
                    .execute(new JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            result.set(json);
                        }
                    });
            assertNotNull(await(result));
            // The recorded string is the failure message, so a mismatch shows what arrived; the
            // path has no query, so the parameters must be in the form body.
            assertTrue(seen.get(), seen.get().startsWith("POST /BookAction.aspx "));
            assertTrue(seen.get().contains("action=checkusername"));
            assertTrue(seen.get().contains("username=reader"));
        } finally {
            // Stops at once and restores the property even when an assertion fails.
            probe.stop(0);
            System.setProperty("ebook.server", server.baseUrl());
        }
    }
}
