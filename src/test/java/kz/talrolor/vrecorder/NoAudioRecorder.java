package kz.talrolor.vrecorder;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * A recorder stopped before any audio arrived: Android's stop() then throws a RuntimeException,
 * as it does when a recording is stopped right after it started. Robolectric's stop() never throws.
 */
@Implements(MediaRecorder.class)
public class NoAudioRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        // Every stop() throws, so a test using this shadow can only reach the path where stopping
        // fails.
        throw new RuntimeException("stop failed.");
    }
}
