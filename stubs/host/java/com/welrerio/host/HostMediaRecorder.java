/*
 * Stand-in for the device's microphone behind MediaRecorder: Robolectric's recorder keeps its
 * settings and writes nothing. This one writes, when stopped, what the microphone heard for as
 * long as it recorded (the device's clock): silence, as AMR-NB frames of 20 ms in the AMR file
 * format (not in a 3GP box), at the output path; its level is that of silence.
 * src/test/resources/robolectric.properties installs it for every test and the start.
 */
package com.welrerio.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {
    static final String AMR_HEADER = "#!AMR\n";
    /** A 4.75 kbit/s frame: its header byte (frame type 0, good quality), then 12 bytes. */
    private static final int FRAME_HEADER = 0x04;
    private static final int FRAME_BYTES = 12;

    private long mStarted;

    @Implementation
    @Override
    protected void start() {
        super.start();
        mStarted = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long frames = Math.max(1, (SystemClock.uptimeMillis() - mStarted) / 20);
        try {
            FileOutputStream out = new FileOutputStream(getOutputPath());
            try {
                out.write(AMR_HEADER.getBytes("US-ASCII"));
                byte[] frame = new byte[1 + FRAME_BYTES];
                frame[0] = FRAME_HEADER;
                for (long i = 0; i < frames; i++) {
                    out.write(frame);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("stop failed", e);
        }
    }

    @Implementation
    protected int getMaxAmplitude() {
        return 0;
    }
}
