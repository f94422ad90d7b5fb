/*
 * Drives MainActivity under Robolectric and checks its local HTTP API and its saved library. Each
 * test gets a freshly set-up activity from start(), and close() tears it down afterwards.
 * request() passes a made-up GET for a URL under HOST straight to the WebView client's
 * shouldInterceptRequest, as the page would. db() uses reflection to call handleDbWrite on the
 * JavaScript bridge registered as AndroidInterface. Responses come back as streams: body() reads
 * one once as UTF-8, and json() also asserts status 200 before parsing.
 */
package com.renvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The origin the page is loaded from and the prefix request() puts before every path; once a
     * track is cached, stream-url answers with a URL under it.
     */
    private static final String HOST = "https://appassets.androidplatform.net";
    /**
     * The path is relative, so it resolves against the working directory, and the tests must run
     * from the directory that holds stubs.
     */
    private static final String CATALOG = "stubs/yt_dlp_plugins/extractor/catalog/";

    /**
     * Both fields are replaced on every start(), including the second start() inside
     * theLibraryIsReadBackAfterTheActivityIsCreatedAgain.
     */
    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // client are ready before any request.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(R.id.webview);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startsAndLoadsThePage() throws Exception {
        // Initialisation is checked through the log line under this tag, since the test sees no
        // other sign of it.
        assertTrue(ShadowLog.getLogsForTag("RenveZoMainActivity").stream()
                .anyMatch(log -> log.msg.equals("YoutubeDL initialized successfully")));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(HOST + "/assets/public/index.html", shadowOf(webView).getLastLoadedUrl());
        WebResourceResponse page = request("/assets/public/index.html");
        assertEquals("text/html", page.getMimeType());
        // This only holds if the served page is the app's own markup that calls the search
        // endpoint.
        assertTrue(body(page).contains("/api/search"));
    }

    // The API, through yt-dlp and the YouTube stand-in

    @Test
    public void searchListsMatchingTracksAndRefusesAnEmptyQuery() throws Exception {
        // The assertions fix what a search for SINE must give: two tracks in a set order, all by
        // Tone Lab, each lasting 1 second, with a watch URL built from the id.
        WebResourceResponse response = request("/api/search?q=SINE");
        assertEquals(200, response.getStatusCode());
        JSONArray tracks = new JSONArray(body(response));
        assertEquals(2, tracks.length());
        assertEquals("aB3dE5fG7hJ", tracks.getJSONObject(0).getString("id"));
        assertEquals("Evening Sine", tracks.getJSONObject(1).getString("title"));
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            assertEquals("Tone Lab", track.getString("artist"));
            assertEquals(1, track.getInt("duration"));
            assertEquals("https://www.youtube.com/watch?v=" + track.getString("id"), track.getString("url"));
        }

        // An empty q is refused with 400 and a JSON error, not passed on to yt-dlp.
        response = request("/api/search?q=");
        assertEquals(400, response.getStatusCode());
        assertEquals("Search query is required", new JSONObject(body(response)).getString("error"));
    }

    @Test
    public void playGivesTheDirectUrlThenCachesAndServesTheTrack() throws Exception {
        // Before caching, the URL is the direct media address ending in the track's file name. The
        // loop below polls cache-status every 100 ms, up to 300 times (about 30 seconds), until
        // the track is cached and no download is running.
        String directUrl = json("/api/stream-url/aB3dE5fG7hJ").getString("url");
        assertTrue(directUrl, directUrl.endsWith("/aB3dE5fG7hJ.m4a"));

        JSONObject status = json("/api/cache-status/aB3dE5fG7hJ");
        for (int i = 0; i < 300 && !(status.getBoolean("cached") && !status.getBoolean("downloading")); i++) {
            Thread.sleep(100);
            status = json("/api/cache-status/aB3dE5fG7hJ");
        }
        assertTrue(status.toString(), status.getBoolean("cached") && !status.getBoolean("downloading"));

        // Once cached, stream-url points at the app's own stream endpoint instead of the direct
        // address.
        assertEquals(HOST + "/api/stream/aB3dE5fG7hJ", json("/api/stream-url/aB3dE5fG7hJ").getString("url"));
        WebResourceResponse stream = request("/api/stream/aB3dE5fG7hJ");
        assertEquals("audio/x-m4a", stream.getMimeType());
        byte[] expected = Files.readAllBytes(new File(CATALOG + "aB3dE5fG7hJ.m4a").toPath());
        // The served bytes must equal the catalog file exactly, so a partial or re-encoded cache
        // fails here.
        assertTrue(Arrays.equals(expected, stream.getData().readAllBytes()));
    }

    @Test
    public void streamOfAnUncachedTrackPassesItOnAndStartsCachingIt() throws Exception {
        // a download that is still being written is not the cached track
        Files.write(new File(controller.get().getCacheDir(), "kL9mN1pQ3rS.webm.part").toPath(), new byte[] {1, 2, 3});
        // The track is not cached, so the response must carry the catalog file's bytes and the
        // webm MIME type straight away rather than an error.
        WebResourceResponse stream = request("/api/stream/kL9mN1pQ3rS");
        assertEquals(200, stream.getStatusCode());
        assertEquals("audio/webm", stream.getMimeType());
        byte[] expected = Files.readAllBytes(new File(CATALOG + "kL9mN1pQ3rS.webm").toPath());
        assertTrue(Arrays.equals(expected, stream.getData().readAllBytes()));
        JSONObject status = json("/api/cache-status/kL9mN1pQ3rS");
        // Either state passes, because the background download may already have finished by the
        // time this is asked.
        assertTrue(status.toString(), status.getBoolean("downloading") || status.getBoolean("cached"));
    }

    @Test
    public void aTrackTheCatalogLacksGivesTheErrorOfYtDlp() throws Exception {
        // This id is not in the catalog, so yt-dlp fails; its error text comes back in a 500
        // response.
        WebResourceResponse response = request("/api/stream-url/zZzZzZzZzZz");
        assertEquals(500, response.getStatusCode());
        assertTrue(new JSONObject(body(response)).getString("error").contains("Video unavailable"));
    }

    @Test
    public void diagnosticsRunYtDlp() throws Exception {
        JSONObject diagnostics = json("/api/diagnostics");
        // The version must start with three dot-separated groups of four, two and two digits;
        // anything after them is allowed.
        assertTrue(diagnostics.getString("youtubedl_version").matches("\\d{4}\\.\\d{2}\\.\\d{2}.*"));
        assertTrue(diagnostics.getBoolean("binary_execute_success"));
    }

    @Test
    public void anUnknownApiPathIsNotFound() {
        assertEquals(404, request("/api/nothing").getStatusCode());
    }

    // The saved library, through the bridge the page calls

    @Test
    public void favoritesListTheNewestFirstOnceEachAndRemove() throws Exception {
        // After adding a then b the list is [b, a]. Adding a again leaves [b, a]: a duplicate is
        // neither doubled nor moved to the front. DELETE returns the favorites that remain.
        db("/api/favorites", "POST", track("a"));
        JSONArray favorites = new JSONArray(db("/api/favorites", "POST", track("b")));
        assertEquals("[b, a]", ids(favorites));
        assertEquals("[b, a]", ids(new JSONArray(db("/api/favorites", "POST", track("a")))));
        assertEquals("[b]", ids(new JSONArray(db("/api/favorites/a", "DELETE", ""))));
    }

    @Test
    public void playlistsAreCreatedFilledAndDeleted() throws Exception {
        // A name of only spaces counts as missing.
        assertEquals("Playlist name is required",
                new JSONObject(db("/api/playlists", "POST", "{\"name\":\"  \"}")).getString("error"));
        // POST returns the whole list of playlists, and the new one is expected first.
        JSONObject playlist = new JSONArray(db("/api/playlists", "POST",
                "{\"name\":\"Mix\",\"description\":\"Evening\",\"gradient\":\"grad-blue\"}")).getJSONObject(0);
        assertEquals("Mix", playlist.getString("name"));
        assertEquals("Evening", playlist.getString("description"));
        assertEquals("grad-blue", playlist.getString("gradient"));
        assertEquals(0, playlist.getJSONArray("tracks").length());

        String tracks = "/api/playlists/" + playlist.getString("id") + "/tracks";
        db(tracks, "POST", track("a"));
        // Adding the same track twice keeps a single copy.
        assertEquals("[a]", ids(new JSONObject(db(tracks, "POST", track("a"))).getJSONArray("tracks")));
        assertEquals("[]", ids(new JSONObject(db(tracks + "/a", "DELETE", "")).getJSONArray("tracks")));
        // Deleting the last playlist returns the remaining playlists, now none.
        assertEquals(0, new JSONArray(db("/api/playlists/" + playlist.getString("id"), "DELETE", "")).length());

        // An unknown playlist id gives an error object rather than an exception, both when adding
        // a track and when removing one.
        assertEquals("Playlist not found", new JSONObject(db("/api/playlists/none/tracks", "POST", track("a"))).getString("error"));
        assertEquals("Playlist not found", new JSONObject(db("/api/playlists/none/tracks/a", "DELETE", "")).getString("error"));
    }

    @Test
    public void historyPutsTheLastPlayFirstOnceAndKeepsFifty() throws Exception {
        db("/api/history", "POST", track("a"));
        db("/api/history", "POST", track("b"));
        // Unlike favorites, a replayed track moves to the front: a, b, a gives [a, b], not [a, b,
        // a] or [b, a].
        assertEquals("[a, b]", ids(new JSONArray(db("/api/history", "POST", track("a")))));
        JSONArray history = null;
        // Sixty more distinct ids make 62 entries in all, so the list must be cut to the 50
        // newest, with t59 first.
        for (int i = 0; i < 60; i++) {
            history = new JSONArray(db("/api/history", "POST", track("t" + i)));
        }
        assertEquals(50, history.length());
        assertEquals("t59", history.getJSONObject(0).getString("id"));
    }

    @Test
    public void theLibraryIsReadBackAfterTheActivityIsCreatedAgain() throws Exception {
        db("/api/favorites", "POST", track("a"));
        // Destroying the activity and starting a new one shows the library is read back from
        // storage, not kept in memory.
        controller.pause().stop().destroy();
        start();
        JSONObject library = new JSONObject(db("/api/db", "GET", ""));
        assertEquals("[a]", ids(library.getJSONArray("favorites")));
        assertEquals(0, library.getJSONArray("playlists").length());
    }

    @Test
    public void anUnreadableLibraryFailsTheCallAndIsKept() throws Exception {
        // The library file is db.json in the app's files directory; truncated JSON makes it
        // unparseable.
        File file = new File(controller.get().getFilesDir(), "db.json");
        String truncated = "{\"favorites\":[{\"id\":\"a\"";
        Files.write(file.toPath(), truncated.getBytes(StandardCharsets.UTF_8));
        // The failure surfaces as InvocationTargetException because db() goes through reflection.
        // The file must be left untouched rather than overwritten with a fresh library.
        assertThrows(InvocationTargetException.class, () -> db("/api/favorites", "POST", track("b")));
        assertEquals(truncated, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Any exception thrown inside handleDbWrite reaches the caller wrapped in
     * InvocationTargetException, which anUnreadableLibraryFailsTheCallAndIsKept relies on.
     */
    private String db(String path, String method, String body) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidInterface");
        Method handleDbWrite = bridge.getClass().getMethod("handleDbWrite", String.class, String.class, String.class);
        // setAccessible lets invoke work even if the bridge's class is not public outside its
        // package.
        handleDbWrite.setAccessible(true);
        return (String) handleDbWrite.invoke(bridge, path, method, body);
    }

    private static String track(String id) {
        // The JSON is built by string concatenation, so ids must not contain quotes or
        // backslashes.
        return "{\"id\":\"" + id + "\",\"title\":\"Song " + id + "\",\"artist\":\"Band\",\"duration\":60}";
    }

    /**
     * Turns a track array into List.toString form, for example "[b, a]", so the order can be
     * checked with one assertEquals.
     */
    private static String ids(JSONArray tracks) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            ids.add(tracks.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    private WebResourceResponse request(String path) {
        Uri url = Uri.parse(HOST + path);
        // Every request is a GET with no headers and is not for the main frame, so this cannot
        // exercise behaviour that depends on these.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The client is called directly and synchronously, so the response is whatever
        // shouldInterceptRequest returns; no WebView loading takes part.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    private JSONObject json(String path) throws Exception {
        WebResourceResponse response = request(path);
        assertEquals(200, response.getStatusCode());
        return new JSONObject(body(response));
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
