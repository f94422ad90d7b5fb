// Stand-in for youtubedl-android's YoutubeDLResponse: what yt-dlp wrote to its standard output.
package com.yausername.youtubedl_android;

public class YoutubeDLResponse {
    private final String out;

    /**
     * Only standard output is kept; the library's response also carries the exit code, error
     * output and elapsed time.
     */
    YoutubeDLResponse(String out) {
        this.out = out;
    }

    public String getOut() {
        return out;
    }
}
