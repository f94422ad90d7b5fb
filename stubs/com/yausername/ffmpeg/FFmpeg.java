// Stand-in for youtubedl-android's FFmpeg: nothing to install here, as yt-dlp finds Debian's tools on its own.
package com.yausername.ffmpeg;

import android.content.Context;

public class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

    public static FFmpeg getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
