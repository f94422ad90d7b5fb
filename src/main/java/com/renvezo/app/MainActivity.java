/*
 * Hosts a single-page web UI in a WebView and acts as its local backend: requests whose path
 * begins with /api/ are answered in Java, and everything else comes from the app's assets. Search,
 * stream-URL resolution and downloads all run yt-dlp through executeYoutubeDL, which shares a
 * read-write lock with the startup update so no call runs while the binary is being replaced.
 * Playback looks in the cache directory first. Every network resolution also queues a background
 * download into that directory, tracked by id in activeDownloads until it ends. Favorites,
 * playlists and history live in one JSON file that each bridge call reads, changes and rewrites
 * whole under the activity's monitor.
 */
package com.renvezo.app;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "RenveZoMainActivity";
    private WebView webView;
    private WebViewAssetLoader assetLoader;
    /**
     * A single-thread executor, so cache downloads run one at a time in submission order; waiting
     * ones stay queued, and their ids are already in activeDownloads while they wait.
     */
    private ExecutorService downloadExecutor;
    /**
     * Maps a track id to its queued or running download. An entry is put when a download is
     * submitted and removed when the task ends, so containsKey serves both as the "downloading"
     * flag and as the guard against queuing the same id twice.
     */
    private final Map<String, Future<?>> activeDownloads = new ConcurrentHashMap<>();
    /**
     * The read lock is taken for every yt-dlp execution, so several can run at once. The write
     * lock is taken for the update and for the self-healing reinit, which wait for running
     * executions to finish and block new ones until done.
     */
    private final ReentrantReadWriteLock ytDLlock = new ReentrantReadWriteLock();
    /**
     * True only after YoutubeDL init returned without an exception; read only by the diagnostics
     * endpoint.
     */
    private boolean youtubedlInitialized;

    /**
     * Initialises the native tools before building the WebView, so by the time the page loads and
     * calls /api/, YoutubeDL is set up or its failure has been logged. FFmpeg init and the update
     * check sit inside the YoutubeDL try block, so they run only when that init succeeded. An
     * FFmpeg failure is logged without undoing YoutubeDL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize YoutubeDL and FFmpeg
        try {
            YoutubeDL.getInstance().init(this);
            youtubedlInitialized = true;
            Log.i(TAG, "YoutubeDL initialized successfully");
            try {
                FFmpeg.getInstance().init(this);
                Log.i(TAG, "FFmpeg initialized successfully");
            } catch (Exception e) {
                Log.e(TAG, "Failed to initialize FFmpeg", e);
            }

            // Check for yt-dlp updates on a background thread
            ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
            // The update runs on its own thread so its network fetch does not block onCreate. It
            // holds the write lock through updateYoutubeDLBinary, so API calls that reach yt-dlp
            // meanwhile wait until it completes.
            updateExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "Checking for yt-dlp updates...");
                        YoutubeDL.UpdateStatus status = updateYoutubeDLBinary();
                        Log.i(TAG, "yt-dlp update status: " + status);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to update yt-dlp binary", e);
                    }
                }
            });
            // shutdown only refuses new submissions; the update already submitted still runs to
            // completion, after which the thread exits.
            updateExecutor.shutdown();
        } catch (YoutubeDLException e) {
            Log.e(TAG, "Failed to initialize YoutubeDL", e);
        }

        // Created whether or not YoutubeDL init succeeded, and shut down in onDestroy.
        downloadExecutor = Executors.newSingleThreadExecutor();

        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // The page's script needs JavaScript and DOM storage; allowing media playback without a
        // user gesture lets playback start from code.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Set up WebViewAssetLoader to serve local assets
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        // Custom WebViewClient to intercept API calls
        webView.setWebViewClient(new WebViewClient() {
            // WebView calls this on a background thread for every request, which lets the /api/
            // handlers block on yt-dlp and network I/O. Paths under /api/ are answered here
            // whatever the host. Other paths go to the asset loader, which serves /assets/ from
            // the app's assets on its default domain and returns null for everything else, so the
            // WebView fetches those normally. Example: .../api/search?q=x goes to
            // handleApiRequest, and .../assets/public/index.html is read from
            // assets/public/index.html.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String path = url.getPath();

                // getPath can return null for some URIs, hence the check before startsWith.
                if (path != null && path.startsWith("/api/")) {
                    Log.i(TAG, "Intercepting API request: " + path);
                    return handleApiRequest(url, request.getMethod());
                }

                // Pass to AssetLoader
                return assetLoader.shouldInterceptRequest(url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Forwards page console output to logcat under its own tag, with its source position;
            // returning true marks the message as handled.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("RenveZoWebViewConsole", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }
        });

        // JavaScript bridge for native database storage
        webView.addJavascriptInterface(new Object() {
            // Exposed to page script as AndroidInterface.handleDbWrite. Bridge calls arrive on a
            // WebView background thread rather than the UI thread. The reply is always a JSON
            // string, errors included, because the bridge carries no status code.
            @JavascriptInterface
            public String handleDbWrite(String path, String method, String body) {
                return handleDbWriteRequest(path, method, body);
            }
        }, "AndroidInterface");

        // Loaded from the asset loader's domain, so index.html and any same-origin /api/ request
        // the page makes pass through shouldInterceptRequest above.
        webView.loadUrl("https://appassets.androidplatform.net/assets/public/index.html");
    }

    /**
     * Routes by exact path or by prefix; the id is the rest of the path after the prefix, e.g.
     * /api/stream/abc123 gives abc123. /api/stream-url/abc does not start with /api/stream/
     * because a hyphen follows "stream", so the order of those two checks does not matter. An
     * exception from any handler becomes a 500 JSON reply, and a path that matches nothing gets
     * 404.
     */
    private WebResourceResponse handleApiRequest(Uri url, String method) {
        String path = url.getPath();
        try {
            if ("/api/search".equals(path)) {
                return handleSearch(url);
            } else if ("/api/diagnostics".equals(path)) {
                return handleDiagnostics();
            } else if (path != null && path.startsWith("/api/stream/") ) {
                String id = path.substring("/api/stream/".length());
                return handleStream(id);
            } else if (path != null && path.startsWith("/api/stream-url/")) {
                String id = path.substring("/api/stream-url/".length());
                return handleStreamUrl(id);
            } else if (path != null && path.startsWith("/api/cache-status/")) {
                String id = path.substring("/api/cache-status/".length());
                return handleCacheStatus(id);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling API request: " + path, e);
            // String.valueOf turns a null message into the text "null" before quote escapes it, so
            // the body is still valid JSON.
            return jsonResponse("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}", 500);
        }
        return jsonResponse("{\"error\":\"Not Found\"}", 404);
    }

    /**
     * Reports setup state: the init flag, the yt-dlp version, whether the cache and files
     * directories exist, and a trial run of the binary. Each probe catches its own failure and
     * records the message, so one failing check does not hide the others, and the reply is always
     * 200.
     */
    private WebResourceResponse handleDiagnostics() {
        org.json.JSONObject res = new org.json.JSONObject();
        try {
            res.put("youtubedl_initialized", youtubedlInitialized);
            try {
                res.put("youtubedl_version", YoutubeDL.getInstance().version(this));
            } catch (Exception e) {
                res.put("youtubedl_version_error", e.getMessage());
            }
            res.put("cache_dir", getCacheDir().getAbsolutePath());
            res.put("cache_dir_exists", getCacheDir().exists());
            res.put("files_dir", getFilesDir().getAbsolutePath());
            res.put("files_dir_exists", getFilesDir().exists());

            try {
                // The URL only fills the required argument; with --help yt-dlp prints usage and
                // exits without fetching it, so success shows that the binary can be executed.
                YoutubeDLRequest request = new YoutubeDLRequest("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
                request.addOption("--help");
                YoutubeDLResponse response = executeYoutubeDL(request);
                res.put("binary_execute_success", true);
                String out = response.getOut();
                // Math.min keeps substring in range when the output is shorter than 200
                // characters, including empty output.
                res.put("binary_execute_output", out.substring(0, Math.min(out.length(), 200)));
            } catch (Exception e) {
                res.put("binary_execute_success", false);
                res.put("binary_execute_error", e.getMessage());
            }
        } catch (org.json.JSONException e) {
            // If a put throws, the JSON built so far is still returned with status 200.
            Log.e(TAG, "Failed to build diagnostics JSON", e);
        }
        return jsonResponse(res.toString(), 200);
    }

    /**
     * Runs a flat YouTube search and maps each result to the track shape the UI uses: id, title,
     * artist, duration, thumbnail and url. A missing or blank q gets 400 before yt-dlp is called.
     */
    private WebResourceResponse handleSearch(Uri url) {
        String query = url.getQueryParameter("q");
        if (query == null || query.trim().isEmpty()) {
            return jsonResponse("{\"error\":\"Search query is required\"}", 400);
        }
        Log.i(TAG, "Searching YouTube for: " + query);

        try {
            // Search for videos matching the query via yt-dlp (--flat-playlist, --no-warnings, --force-ipv4)
            YoutubeDLRequest request = new YoutubeDLRequest("ytsearch15:" + query);
            request.addOption("--dump-json");
            request.addOption("--flat-playlist");
            request.addOption("--playlist-end", "15");
            request.addOption("--no-warnings");
            request.addOption("--force-ipv4");
            request.addOption("--socket-timeout", "10");
            YoutubeDLResponse response = executeYoutubeDL(request);

            String output = response.getOut();
            String[] lines = output.split("\n");
            org.json.JSONArray results = new org.json.JSONArray();

            for (String line : lines) {
                // Blank lines are skipped. A line that is not valid JSON is logged and dropped
                // without failing the whole search.
                if (line.trim().isEmpty()) continue;
                try {
                    org.json.JSONObject item = new org.json.JSONObject(line);
                    org.json.JSONObject track = new org.json.JSONObject();
                    
                    track.put("id", item.optString("id"));
                    track.put("title", item.optString("title"));
                    
                    // optString returns an empty string for a missing key, so the artist falls
                    // back to channel and then to "Unknown Artist"; with no uploader and channel
                    // "Foo", the artist is "Foo".
                    String artist = item.optString("uploader");
                    if (artist.isEmpty()) {
                        artist = item.optString("channel", "Unknown Artist");
                    }
                    track.put("artist", artist);
                    // Duration becomes 0 when the key is absent or cannot be read as a number.
                    track.put("duration", item.optInt("duration", 0));
                    
                    // Extract thumbnail from thumbnails array or direct thumbnail field
                    String thumbnail = "";
                    org.json.JSONArray thumbnails = item.optJSONArray("thumbnails");
                    // The first entry of thumbnails wins when the array is non-empty; otherwise
                    // the single thumbnail field is used, which is an empty string when it is
                    // absent too.
                    if (thumbnails != null && thumbnails.length() > 0) {
                        thumbnail = thumbnails.getJSONObject(0).optString("url");
                    } else {
                        thumbnail = item.optString("thumbnail");
                    }
                    track.put("thumbnail", thumbnail);
                    // When webpage_url is missing, a watch URL is built from the id.
                    track.put("url", item.optString("webpage_url", "https://www.youtube.com/watch?v=" + item.optString("id")));
                    
                    results.put(track);
                } catch (org.json.JSONException e) {
                    Log.e(TAG, "Failed to parse search line", e);
                }
            }
            return jsonResponse(results.toString(), 200);
        } catch (Exception e) {
            Log.e(TAG, "Search failed", e);
            return jsonResponse("{\"error\":" + JSONObject.quote("Failed to search YouTube: " + e.getMessage()) + "}", 500);
        }
    }

    private WebResourceResponse handleStreamUrl(String id) {
        // If not cached, check for direct stream streaming url and start cache download in background
        File cachedFile = getCachedFile(id);
        if (cachedFile != null) {
            Log.i(TAG, "Track " + id + " is cached. Returning local stream URL.");
            String localUrl = "https://appassets.androidplatform.net/api/stream/" + id;
            return jsonResponse("{\"url\":\"" + localUrl + "\"}", 200);
        }

        Log.i(TAG, "Fetching direct URL for stream-url track: " + id);
        try {
            // Fetch direct stream url using '-g'
            YoutubeDLRequest request = new YoutubeDLRequest("https://www.youtube.com/watch?v=" + id);
            // Format selector: best audio in m4a, else best audio in webm, else best audio of any
            // kind.
            request.addOption("-f", "ba[ext=m4a]/ba[ext=webm]/ba");
            request.addOption("-g");
            request.addOption("--no-warnings");
            request.addOption("--force-ipv4");
            request.addOption("--socket-timeout", "10");
            YoutubeDLResponse response = executeYoutubeDL(request);

            // trim drops the trailing newline so the printed URL can be used as is.
            String directUrl = response.getOut().trim();

            // Trigger the background download for local caching
            triggerBackgroundDownload(id);

            // Built with JSONObject so characters in the remote URL are escaped inside the JSON
            // string.
            org.json.JSONObject result = new org.json.JSONObject();
            result.put("url", directUrl);
            return jsonResponse(result.toString(), 200);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get stream URL for " + id, e);
            return jsonResponse("{\"error\":" + JSONObject.quote("Failed to resolve YouTube audio: " + e.getMessage()) + "}", 500);
        }
    }

    /**
     * Serves the audio bytes themselves. A cached file is streamed from disk with a MIME type
     * taken from its extension. Otherwise yt-dlp resolves the media URL, and the remote stream
     * becomes the response body, read as the WebView consumes it. If the cached file cannot be
     * opened, the method falls through to the network path instead of failing.
     */
    private WebResourceResponse handleStream(String id) {
        // Check local offline cache first
        File cachedFile = getCachedFile(id);
        if (cachedFile != null) {
            Log.i(TAG, "Serving cached file: " + cachedFile.getAbsolutePath());
            try {
                FileInputStream fis = new FileInputStream(cachedFile);
                String mimeType = getMimeType(cachedFile.getName());
                // The stream is handed to the WebView as the response body, so it must stay open
                // here.
                return new WebResourceResponse(mimeType, "UTF-8", fis);
            } catch (IOException e) {
                Log.e(TAG, "Failed to serve cached file", e);
            }
        }

        // Fetch direct stream url using '-g' without downloading
        Log.i(TAG, "Fetching direct streaming URL for track: " + id);
        try {
            YoutubeDLRequest request = new YoutubeDLRequest("https://www.youtube.com/watch?v=" + id);
            request.addOption("-f", "ba[ext=m4a]/ba[ext=webm]/ba");
            request.addOption("-g");
            request.addOption("--no-warnings");
            request.addOption("--force-ipv4");
            request.addOption("--socket-timeout", "10");
            YoutubeDLResponse response = executeYoutubeDL(request);
            // The download is queued before the remote connection opens, so caching starts even if
            // the connection below fails.
            String directStreamUrl = response.getOut().trim();

            // Start the download in the background to cache for future plays
            triggerBackgroundDownload(id);

            // Pass the direct stream on: a WebResourceResponse can't carry a redirect
            URLConnection connection = new URL(directStreamUrl).openConnection();
            Map<String, String> responseHeaders = new HashMap<>();
            // The wildcard CORS header lets any origin read the proxied media; the content type is
            // whatever the remote server reports.
            responseHeaders.put("Access-Control-Allow-Origin", "*");

            // getInputStream opens the connection, so this call blocks until the remote server
            // answers; an I/O failure here becomes the 500 reply below.
            return new WebResourceResponse(connection.getContentType(), "UTF-8", 200, "OK", responseHeaders, connection.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "Failed to get streaming URL", e);
            return jsonResponse("{\"error\":" + JSONObject.quote("Failed to stream: " + e.getMessage()) + "}", 500);
        }
    }

    /**
     * Queues at most one download per id. The check and the put run under the activity monitor,
     * and the task's removal takes the same monitor. A task that finishes very quickly therefore
     * waits for this method to return, put included, before removing its id, so no stale entry is
     * left.
     */
    private synchronized void triggerBackgroundDownload(String id) {
        if (activeDownloads.containsKey(id)) {
            return; // Already downloading
        }
        Log.i(TAG, "Starting background cache download for: " + id);
        Future<?> future = downloadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File cacheDir = getCacheDir();
                    YoutubeDLRequest request = new YoutubeDLRequest("https://www.youtube.com/watch?v=" + id);
                    // Download best audio stream, preferring m4a, then webm
                    request.addOption("-f", "ba[ext=m4a]/ba[ext=webm]/ba");
                    // The output template names the file <id>.<ext> in the cache directory, e.g.
                    // abc.m4a, which is exactly the id-plus-dot prefix getCachedFile looks for.
                    request.addOption("-o", cacheDir.getAbsolutePath() + "/" + id + ".%(ext)s");
                    request.addOption("--no-warnings");
                    request.addOption("--force-ipv4");
                    request.addOption("--socket-timeout", "10");
                    
                    YoutubeDLResponse response = executeYoutubeDL(request);
                    Log.i(TAG, "Background download completed for " + id + ": " + response.getOut());
                } catch (Exception e) {
                    Log.e(TAG, "Background download failed for " + id, e);
                } finally {
                    // Taken under the activity monitor so it cannot interleave with the
                    // check-then-put in the enclosing method.
                    synchronized (MainActivity.this) {
                        activeDownloads.remove(id);
                    }
                }
            }
        });
        activeDownloads.put(id, future);
    }

    /**
     * Both flags are read without the monitor, so the pair is a snapshot that may change right
     * after. Example: while abc is downloading, yt-dlp's unfinished file is skipped, giving
     * {"id":"abc","cached":false,"downloading":true}.
     */
    private WebResourceResponse handleCacheStatus(String id) {
        boolean cached = getCachedFile(id) != null;
        boolean downloading = activeDownloads.containsKey(id);
        
        org.json.JSONObject result = new org.json.JSONObject();
        try {
            result.put("id", id);
            result.put("cached", cached);
            result.put("downloading", downloading);
        } catch (org.json.JSONException e) {
            Log.e(TAG, "Failed to build cache status json", e);
        }
        return jsonResponse(result.toString(), 200);
    }

    /**
     * Each call reads db.json from the files directory, applies one change chosen by path and
     * method, writes the whole object back and returns the changed section as a JSON string.
     * synchronized serialises these read-modify-write cycles, so two bridge calls cannot overwrite
     * each other's edits. Errors come back as {"error":...} strings, and an unmatched route gets
     * "{}".
     */
    private synchronized String handleDbWriteRequest(String path, String method, String body) {
        File dbFile = new File(getFilesDir(), "db.json");
        // readDb is outside the try, so an IllegalStateException from an unreadable file
        // propagates to the bridge caller instead of becoming an error string.
        org.json.JSONObject db = readDb(dbFile);
        try {
            // Returns the whole store for any method.
            if ("/api/db".equals(path)) {
                return db.toString();
            }

            // Adds a favorite once per id, newest first: the new track goes to index 0 and the
            // existing list is copied after it. Example: [b, c] plus a gives [a, b, c]; adding b
            // again writes nothing and returns [b, c].
            if ("/api/favorites".equals(path) && "POST".equalsIgnoreCase(method)) {
                org.json.JSONObject track = new org.json.JSONObject(body);
                org.json.JSONArray favorites = db.optJSONArray("favorites");
                if (favorites == null) {
                    favorites = new org.json.JSONArray();
                }
                
                boolean exists = false;
                String trackId = track.optString("id");
                for (int i = 0; i < favorites.length(); i++) {
                    if (favorites.getJSONObject(i).optString("id").equals(trackId)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    org.json.JSONArray newFavs = new org.json.JSONArray();
                    newFavs.put(track);
                    for (int i = 0; i < favorites.length(); i++) {
                        newFavs.put(favorites.get(i));
                    }
                    db.put("favorites", newFavs);
                    writeDb(dbFile, db);
                }
                return db.getJSONArray("favorites").toString();
            }

            if (path.startsWith("/api/favorites/") && "DELETE".equalsIgnoreCase(method)) {
                // Every entry whose id equals the rest of the path is removed, e.g.
                // /api/favorites/abc drops all entries with id abc.
                String trackId = path.substring("/api/favorites/".length());
                org.json.JSONArray favorites = db.optJSONArray("favorites");
                if (favorites != null) {
                    org.json.JSONArray newFavs = new org.json.JSONArray();
                    for (int i = 0; i < favorites.length(); i++) {
                        org.json.JSONObject item = favorites.getJSONObject(i);
                        if (!item.optString("id").equals(trackId)) {
                            newFavs.put(item);
                        }
                    }
                    db.put("favorites", newFavs);
                    writeDb(dbFile, db);
                }
                return db.optJSONArray("favorites").toString();
            }

            // Creates a playlist with an id from the millisecond clock, an empty tracks array and
            // a locale-formatted creation time; gradient defaults to grad-purple. A name that is
            // empty after trimming is rejected before anything is written.
            if ("/api/playlists".equals(path) && "POST".equalsIgnoreCase(method)) {
                org.json.JSONObject bodyJson = new org.json.JSONObject(body);
                String name = bodyJson.optString("name", "").trim();
                String description = bodyJson.optString("description", "").trim();
                String gradient = bodyJson.optString("gradient", "grad-purple");
                
                if (name.isEmpty()) {
                    return "{\"error\":\"Playlist name is required\"}";
                }

                org.json.JSONArray playlists = db.optJSONArray("playlists");
                if (playlists == null) {
                    playlists = new org.json.JSONArray();
                }
                org.json.JSONObject newPlaylist = new org.json.JSONObject();
                newPlaylist.put("id", "playlist_" + System.currentTimeMillis());
                newPlaylist.put("name", name);
                newPlaylist.put("description", description);
                newPlaylist.put("gradient", gradient);
                newPlaylist.put("tracks", new org.json.JSONArray());
                newPlaylist.put("createdAt", DateFormat.getDateTimeInstance().format(new Date()));
                playlists.put(newPlaylist);
                db.put("playlists", playlists);
                writeDb(dbFile, db);
                return db.getJSONArray("playlists").toString();
            }

            // One route serves both deletes: a sub-path containing /tracks/ removes a track,
            // otherwise the whole sub-path is the playlist id. Example:
            // /api/playlists/p1/tracks/t9 gives p1 and t9 and returns the updated playlist;
            // /api/playlists/p1 drops p1 and returns the remaining playlists.
            if (path.startsWith("/api/playlists/") && "DELETE".equalsIgnoreCase(method)) {
                String subPath = path.substring("/api/playlists/".length());
                if (subPath.contains("/tracks/")) {
                    // Delete track from playlist
                    int idx = subPath.indexOf("/tracks/");
                    String plId = subPath.substring(0, idx);
                    String trackId = subPath.substring(idx + "/tracks/".length());
                    
                    org.json.JSONArray playlists = db.optJSONArray("playlists");
                    if (playlists != null) {
                        for (int i = 0; i < playlists.length(); i++) {
                            org.json.JSONObject pl = playlists.getJSONObject(i);
                            if (pl.optString("id").equals(plId)) {
                                org.json.JSONArray tracks = pl.optJSONArray("tracks");
                                if (tracks != null) {
                                    org.json.JSONArray newTracks = new org.json.JSONArray();
                                    for (int j = 0; j < tracks.length(); j++) {
                                        org.json.JSONObject tr = tracks.getJSONObject(j);
                                        if (!tr.optString("id").equals(trackId)) {
                                            newTracks.put(tr);
                                        }
                                    }
                                    pl.put("tracks", newTracks);
                                }
                                // The file is rewritten once the playlist matches, even when it
                                // had no tracks array.
                                writeDb(dbFile, db);
                                return pl.toString();
                            }
                        }
                    }
                    return "{\"error\":\"Playlist not found\"}";
                } else {
                    // Delete full playlist
                    String plId = subPath;
                    org.json.JSONArray playlists = db.optJSONArray("playlists");
                    if (playlists != null) {
                        org.json.JSONArray newPlaylists = new org.json.JSONArray();
                        for (int i = 0; i < playlists.length(); i++) {
                            org.json.JSONObject pl = playlists.getJSONObject(i);
                            if (!pl.optString("id").equals(plId)) {
                                newPlaylists.put(pl);
                            }
                        }
                        db.put("playlists", newPlaylists);
                        writeDb(dbFile, db);
                    }
                    return db.optJSONArray("playlists").toString();
                }
            }

            // The DELETE branch above takes only DELETE, so a POST to .../tracks reaches here. The
            // id lies between the prefix and the /tracks suffix, e.g. /api/playlists/p1/tracks
            // gives p1. A track whose id is already present is not added and nothing is written;
            // the playlist is returned either way.
            if (path.startsWith("/api/playlists/") && path.endsWith("/tracks") && "POST".equalsIgnoreCase(method)) {
                String plId = path.substring("/api/playlists/".length(), path.length() - "/tracks".length());
                org.json.JSONObject track = new org.json.JSONObject(body);
                
                org.json.JSONArray playlists = db.optJSONArray("playlists");
                if (playlists != null) {
                    for (int i = 0; i < playlists.length(); i++) {
                        org.json.JSONObject pl = playlists.getJSONObject(i);
                        if (pl.optString("id").equals(plId)) {
                            org.json.JSONArray tracks = pl.optJSONArray("tracks");
                            if (tracks == null) {
                                tracks = new org.json.JSONArray();
                            }
                            
                            boolean exists = false;
                            String trackId = track.optString("id");
                            for (int j = 0; j < tracks.length(); j++) {
                                if (tracks.getJSONObject(j).optString("id").equals(trackId)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                tracks.put(track);
                                pl.put("tracks", tracks);
                                writeDb(dbFile, db);
                            }
                            return pl.toString();
                        }
                    }
                }
                return "{\"error\":\"Playlist not found\"}";
            }

            // Moves the played track to the front with a playedAt time in milliseconds, drops
            // older entries with the same id and keeps at most 50 entries. count starts at 1 for
            // the new entry, so with 50 older, non-matching entries, 49 are copied and the oldest
            // is dropped. Example: [b, a, c] plus a gives [a, b, c].
            if ("/api/history".equals(path) && "POST".equalsIgnoreCase(method)) {
                org.json.JSONObject track = new org.json.JSONObject(body);
                org.json.JSONArray history = db.optJSONArray("history");
                if (history == null) {
                    history = new org.json.JSONArray();
                }
                
                String trackId = track.optString("id");
                org.json.JSONArray newHistory = new org.json.JSONArray();
                
                track.put("playedAt", System.currentTimeMillis());
                newHistory.put(track);
                
                int count = 1;
                for (int i = 0; i < history.length() && count < 50; i++) {
                    org.json.JSONObject item = history.getJSONObject(i);
                    if (!item.optString("id").equals(trackId)) {
                        newHistory.put(item);
                        count++;
                    }
                }
                db.put("history", newHistory);
                writeDb(dbFile, db);
                return db.getJSONArray("history").toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in database operation: " + path, e);
            return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        // Reached when no route matched, such as an unknown path or a method the path does not
        // accept.
        return "{}";
    }

    /**
     * Returns the parsed store. When the file is missing, it creates and saves a default with
     * empty favorites, playlists and history arrays. An empty file yields the same default in
     * memory without writing it. A file that cannot be read or parsed raises
     * IllegalStateException.
     */
    private org.json.JSONObject readDb(File file) {
        if (!file.exists()) {
            try {
                org.json.JSONObject db = new org.json.JSONObject();
                db.put("favorites", new org.json.JSONArray());
                db.put("playlists", new org.json.JSONArray());
                db.put("history", new org.json.JSONArray());
                writeDb(file, db);
                return db;
            } catch (org.json.JSONException e) {
                Log.e(TAG, "Failed to create default DB", e);
            }
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from the file length and filled by one read call; only the bytes
            // that call returned are decoded.
            byte[] data = new byte[(int) file.length()];
            int bytesRead = fis.read(data);
            if (bytesRead > 0) {
                return new org.json.JSONObject(new String(data, 0, bytesRead, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read DB", e);
            throw new IllegalStateException("Failed to read DB", e);
        }
        // Reached only when the file exists but the read returned no bytes.
        try {
            org.json.JSONObject db = new org.json.JSONObject();
            db.put("favorites", new org.json.JSONArray());
            db.put("playlists", new org.json.JSONArray());
            db.put("history", new org.json.JSONArray());
            return db;
        } catch (org.json.JSONException e) {
            return new org.json.JSONObject();
        }
    }

    /**
     * Truncates and rewrites the whole file as two-space indented JSON. Failures are only logged,
     * so callers go on to return the in-memory state even when nothing reached disk.
     */
    private void writeDb(File file, org.json.JSONObject db) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(db.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "Failed to write DB", e);
        }
    }

    /**
     * A cache file counts as finished when its name starts with the id plus a dot and does not end
     * in .part. For id abc, abc.m4a matches, while abc.m4a.part and abcd.m4a do not. A directory
     * that cannot be listed gives null and counts as not cached; with several matches, the first
     * one listed wins.
     */
    private File getCachedFile(String id) {
        File cacheDir = getCacheDir();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(id + ".") && !file.getName().endsWith(".part")) {
                    return file;
                }
            }
        }
        return null;
    }

    private String getMimeType(String filename) {
        if (filename.endsWith(".webm")) return "audio/webm";
        if (filename.endsWith(".m4a")) return "audio/x-m4a";
        if (filename.endsWith(".mp3")) return "audio/mpeg";
        return "audio/*";
    }

    /**
     * Only 400, 404 and 500 have their own reason phrases; any other status, 200 included, is sent
     * with OK. The WebResourceResponse constructor rejects an empty reason phrase, so one is
     * always supplied.
     */
    private WebResourceResponse jsonResponse(String json, int status) {
        ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Access-Control-Allow-Origin", "*");
        String reason = "OK";
        if (status == 400) reason = "Bad Request";
        else if (status == 404) reason = "Not Found";
        else if (status == 500) reason = "Internal Server Error";
        return new WebResourceResponse("application/json", "UTF-8", status, reason, headers, bais);
    }

    /**
     * cancel(true) keeps queued downloads from starting and interrupts a running one. Clearing the
     * map drops the entries of queued tasks that were cancelled before they could remove
     * themselves. shutdown then stops the executor from taking new work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Map.Entry<String, Future<?>> entry : activeDownloads.entrySet()) {
            entry.getValue().cancel(true);
        }
        activeDownloads.clear();
        downloadExecutor.shutdown();
    }

    /**
     * Runs one yt-dlp request under the shared read lock, so requests may run together but none
     * overlaps an update or reinit. An error message naming a zip failure triggers one cleanup and
     * a single retry, whose failure is thrown to the caller. Other YoutubeDLExceptions are
     * rethrown unchanged.
     */
    private YoutubeDLResponse executeYoutubeDL(YoutubeDLRequest request) throws Exception {
        ytDLlock.readLock().lock();
        try {
            return YoutubeDL.getInstance().execute(request);
        } catch (YoutubeDLException e) {
            // A corrupted yt-dlp install shows up as a zip error: wipe it, re-initialise and retry once
            if (e.getMessage() != null && (e.getMessage().contains("ZipImportError") || e.getMessage().contains("bad local file header") || e.getMessage().contains("bad zipfile"))) {
                Log.w(TAG, "Corrupted yt-dlp binary detected. Cleaning and retrying...");
                // A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read
                // lock is released first; the write lock then waits for every other running
                // execution to finish.
                ytDLlock.readLock().unlock();
                ytDLlock.writeLock().lock();
                try {
                    cleanYtdlDir();
                    YoutubeDL.getInstance().init(MainActivity.this);
                    FFmpeg.getInstance().init(MainActivity.this);
                } catch (Exception initEx) {
                    Log.e(TAG, "Re-init failed in self-healing", initEx);
                } finally {
                    // Taking the read lock before releasing the write lock downgrades without a
                    // gap, so no update can slip in between the reinit and the retry. The outer
                    // finally still has exactly one read hold to release.
                    ytDLlock.readLock().lock();
                    ytDLlock.writeLock().unlock();
                }
                // Runs even if the reinit above failed and was only logged; an exception from this
                // retry is not caught here and reaches the caller.
                return YoutubeDL.getInstance().execute(request);
            }
            throw e;
        } finally {
            ytDLlock.readLock().unlock();
        }
    }

    /**
     * Holds the write lock for the whole update, so it waits for running executions to end and
     * holds back new ones until the library call returns its status.
     */
    private YoutubeDL.UpdateStatus updateYoutubeDLBinary() throws Exception {
        ytDLlock.writeLock().lock();
        try {
            return YoutubeDL.getInstance().updateYoutubeDL(MainActivity.this, YoutubeDL.UpdateChannel._STABLE);
        } finally {
            ytDLlock.writeLock().unlock();
        }
    }

    /**
     * Removes the youtubedl-android directory under the no-backup files directory, so the init
     * that follows starts without the old files. A deletion error is logged and does not stop that
     * init.
     */
    private void cleanYtdlDir() {
        try {
            File noBackupDir = new File(getNoBackupFilesDir(), "youtubedl-android");
            if (noBackupDir.exists()) {
                deleteRecursive(noBackupDir);
                Log.i(TAG, "Deleted corrupted youtubedl-android directory successfully");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to clean youtubedl-android directory", e);
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete removes a
     * directory only when it is empty.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }
}
