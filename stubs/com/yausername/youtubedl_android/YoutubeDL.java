// Stand-in for youtubedl-android's YoutubeDL, which no registry serves in a build that resolves: it hands
// each call on to Debian's yt-dlp, run as a process. It also stands in for YouTube's media servers: the catalog's
// audio files (stubs/yt_dlp_plugins/extractor/catalog) are served over HTTP on this machine's loopback address.
package com.yausername.youtubedl_android;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class YoutubeDL {
    private static final YoutubeDL INSTANCE = new YoutubeDL();
    private static HttpServer mediaServer;

    public enum UpdateStatus { ALREADY_UP_TO_DATE }

    public enum UpdateChannel { _STABLE }

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    /**
     * This init only runs yt-dlp --version. The library's init also unpacks its bundled Python and
     * yt-dlp into app storage.
     */
    public void init(Context context) throws YoutubeDLException {
        version(context);
    }

    public String version(Context context) throws YoutubeDLException {
        try {
            return runInterruptibly(List.of("--version")).trim();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new YoutubeDLException(e);
        }
    }

    public YoutubeDLResponse execute(YoutubeDLRequest request) throws YoutubeDLException, InterruptedException {
        return new YoutubeDLResponse(runInterruptibly(request.buildCommand()));
    }

    /** The release server can't be had and Debian's package manager owns yt-dlp here. */
    public UpdateStatus updateYoutubeDL(Context context, UpdateChannel channel) {
        return UpdateStatus.ALREADY_UP_TO_DATE;
    }

    /** Runs yt-dlp with the arguments; its output goes through files so that waiting stays interruptible. */
    private String runInterruptibly(List<String> arguments) throws YoutubeDLException, InterruptedException {
        File out = null;
        File err = null;
        Process process = null;
        try {
            out = File.createTempFile("yt-dlp", ".out");
            err = File.createTempFile("yt-dlp", ".err");
            List<String> command = new ArrayList<>();
            command.add("yt-dlp");
            command.addAll(arguments);
            ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(err);
            // Every run also gets CATALOG_MEDIA_URL, the loopback media server's address, which
            // the library never sets.
            builder.environment().put("CATALOG_MEDIA_URL", mediaUrl());
            process = builder.start();
            if (process.waitFor() != 0) {
                throw new YoutubeDLException(new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new YoutubeDLException(e);
        } finally {
            if (process != null) process.destroy();
            if (out != null) out.delete();
            if (err != null) err.delete();
        }
    }

    /** The address of the catalog's media server, started on first use. */
    private static synchronized String mediaUrl() throws IOException {
        if (mediaServer == null) {
            File catalog = new File(System.getenv("PYTHONPATH"), "yt_dlp_plugins/extractor/catalog");
            mediaServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            mediaServer.createContext("/", exchange -> {
                File file = new File(catalog, new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".webm") ? "audio/webm" : "audio/mp4");
                    exchange.sendResponseHeaders(200, data.length);
                    exchange.getResponseBody().write(data);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            mediaServer.start();
        }
        InetSocketAddress address = mediaServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }
}
