// Stand-in for youtubedl-android's YoutubeDL, which no registry serves in a build that resolves: it hands
// each call on to Debian's yt-dlp, run as a process.
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class YoutubeDL {
    private static final YoutubeDL INSTANCE = new YoutubeDL();

    public enum UpdateStatus { ALREADY_UP_TO_DATE }

    public enum UpdateChannel { _STABLE }

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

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
            process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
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
}
