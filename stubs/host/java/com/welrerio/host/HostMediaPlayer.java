/*
 * Stand-in for the device's speaker behind MediaPlayer: Robolectric's player plays only what a
 * test has described to it. This one plays a local AMR file (as the recorder stand-in writes
 * them) for the length of its frames, and refuses another local file with an IOException as the
 * device does; other sources keep Robolectric's rules.
 * src/test/resources/robolectric.properties installs it for every test and the start.
 */
package com.welrerio.host;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpCookie;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    /** The bytes after the header byte of an AMR-NB frame, by frame type; 15 is "no data". */
    private static final int[] FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers,
            List<HttpCookie> cookies) throws IOException {
        DataSource source = DataSource.toDataSource(context, uri);
        if ("file".equals(uri.getScheme()) && getMediaInfo(source) == null) {
            addMediaInfo(source, new MediaInfo(amrDuration(uri.getPath()), 0));
        }
        super.setDataSource(context, uri, headers, cookies);
    }

    /** The milliseconds of an AMR file's frames, 20 a frame. */
    private static int amrDuration(String path) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get(path));
        if (!new String(data, 0, Math.min(data.length, 6), "US-ASCII").equals(HostMediaRecorder.AMR_HEADER)) {
            throw new IOException("not an AMR file: " + path);
        }
        int frames = 0;
        for (int i = 6; i < data.length; i += 1 + FRAME_BYTES[(data[i] >> 3) & 15]) {
            frames++;
        }
        return frames * 20;
    }
}
