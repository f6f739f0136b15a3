/*
 * Checks PlayNowActivity against Robolectric's shadow MediaPlayer. open registers a 65-second
 * length for the test file so the player can open it, then starts the screen with preformatted
 * extras that it shows as given. play and press move the looper clock, wait for the screen's own
 * play thread and idle again. After that the bar, the time texts and the player read through
 * player() are compared, most with a tolerance, because the thread samples the position.
 */
package kz.talrolor.vrecorder;

import static kz.talrolor.vrecorder.Fixtures.idle;
import static kz.talrolor.vrecorder.Fixtures.recording;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import kz.talrolor.vrecorder.activity.PlayNowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayNowActivityTest {
    private Application app;
    private File file;
    private PlayNowActivity activity;
    private SeekBar bar;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // A 1536-byte file in the myrec folder, whose directory the screen shows relative to the
        // storage root.
        file = recording("myrec", "20240102-100000_memo_44_1_1.mp4", 1536);
    }

    /** Opens the screen with the six values that the list tab's Play item hands it. */
    private void open(boolean known) {
        if (known) {
            // MediaInfo takes the length, 65000 ms, and a preparation delay of 0; without it, as
            // open(false) shows, the screen reports the file as unplayable.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(65000, 0));
        }
        // The size text matches the data: 65000 ms is 01min 05sec, and 1536 bytes are 1.50KB.
        Intent intent = new Intent(app, PlayNowActivity.class)
                .putExtra("PLAY_EXTRA_FILE_PATH", file.getPath())
                .putExtra("PLAY_EXTRA_FILE_SIZE", "01min 05sec - 1.50KB")
                .putExtra("PLAY_EXTRA_PHONE_NUMBER", "Voice memo")
                .putExtra("PLAY_EXTRA_RECORD_DATE", "2024/01/02 10:00:00 ~")
                .putExtra("PLAY_EXTRA_AUDIO_EXTRA", "44.1kHz / Mono / Microphone")
                .putExtra("PLAY_EXTRA_MEMO", "[Work]hello");
        activity = Robolectric.buildActivity(PlayNowActivity.class, intent).setup().get();
        // The bar counts milliseconds, so its maximum is the 65000 ms length.
        bar = (SeekBar) activity.findViewById(R.id.seekPlayBar_play);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(activity, "m_player");
    }

    private int icon() {
        ImageView icon = (ImageView) activity.findViewById(R.id.imgPlayIcon_play);
        // getCreatedFromResId gives the drawable's resource id, which can be compared with
        // R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Lets the player's clock run, then lets the screen's play thread catch up. */
    private void play(long ms) throws InterruptedException {
        // The shadow player's position follows the looper clock. The real 300 ms sleep is for the
        // play thread, and the idle runs what it posted; play(0) only lets the screen catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(300);
        idle();
    }

    private void press(int id) throws InterruptedException {
        // The first idle runs the click's posted work; the sleep and the second idle let the play
        // thread show the new position.
        activity.findViewById(id).performClick();
        idle();
        Thread.sleep(300);
        idle();
    }

    @Test
    public void openingARecordingPlaysItAndShowsItsDetails() {
        open(true);

        assertEquals("20240102-100000_memo_44_1_1.mp4", text(R.id.txtFileName_play));
        assertEquals("01min 05sec - 1.50KB", text(R.id.txtFileSize_play));
        // The folder is shown relative to the storage root, with a leading slash.
        assertEquals("/KZapp/vrecorder/voice/myrec", text(R.id.txtFileDir_play));
        assertEquals("2024/01/02 10:00:00 ~", text(R.id.txtRecordDate_play));
        assertEquals("Voice memo", text(R.id.txtPhoneNumber_play));
        assertEquals("44.1kHz / Mono / Microphone", text(R.id.txtAudioExtra_play));
        assertEquals("[Work]hello", text(R.id.txtMemo_play));
        assertEquals("01min 05sec", text(R.id.txtPlayMaxTime_play));
        assertEquals("00min 00sec", text(R.id.txtPlayTime_play));
        // The record time plus the time played, zero so far.
        assertEquals("2024/01/02 10:00:00", text(R.id.txtPlayRecordDateTimeNow_play));
        assertEquals(65000, bar.getMax());
        assertEquals(R.drawable.playnow, icon());
        // Playing starts on opening, with no press.
        assertEquals(true, player().isPlaying());
    }

    /** Native graphics, so that the buttons' backgrounds pad them as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void allSixControlButtonsShowInFullInsideTheScreen() {
        open(true);
        // The decor view's width is the screen width the buttons must fit in.
        int screen = activity.getWindow().getDecorView().getWidth();
        int[] ids = {R.id.btnPlayGoTop_play, R.id.btnPlayRew_play, R.id.btnPlayStart_play,
                R.id.btnPlayStop_play, R.id.btnPlayFf_play, R.id.btnPlayGoEnd_play};
        for (int id : ids) {
            View button = activity.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            String name = button.getContentDescription().toString();
            assertEquals(name, View.VISIBLE, button.getVisibility());
            // At least 32 px wide and ending inside the screen; the content description names the
            // button in failures.
            assertTrue(name + " is " + button.getWidth() + " px wide", button.getWidth() >= 32);
            assertTrue(name + " ends at " + (at[0] + button.getWidth()), at[0] + button.getWidth() <= screen);
        }
    }

    @Test
    public void theBarTimesAndDateFollowThePlayerAndDraggingSeeks() throws Exception {
        open(true);
        play(12000);
        // Within 200 ms, since the play thread samples the position.
        assertEquals(12000, bar.getProgress(), 200);
        assertEquals("00min 12sec", text(R.id.txtPlayTime_play));
        assertEquals("2024/01/02 10:00:12", text(R.id.txtPlayRecordDateTimeNow_play));

        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // A drag is the listener's start and stop calls around setProgress; after the stop call
        // the player stands at the bar's position.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(30000);
        drag.onStopTrackingTouch(bar);
        play(0);
        assertEquals(30000, player().getCurrentPosition(), 300);
        assertEquals("00min 30sec", text(R.id.txtPlayTime_play));
        assertEquals("2024/01/02 10:00:30", text(R.id.txtPlayRecordDateTimeNow_play));
    }

    @Test
    public void rewindAndFastForwardMoveFiveSecondsWithinTheRecording() throws Exception {
        open(true);
        play(3000);
        // Rewinding at 3 s clamps to 0 rather than going to -2 s.
        press(R.id.btnPlayRew_play);
        assertEquals(0, player().getCurrentPosition(), 300);

        play(12000);
        press(R.id.btnPlayRew_play);
        // From 12 s back five to 7 s, then forward five to 12 s.
        assertEquals(7000, player().getCurrentPosition(), 300);
        press(R.id.btnPlayFf_play);
        assertEquals(12000, player().getCurrentPosition(), 300);

        press(R.id.btnPlayGoTop_play);
        assertEquals(0, player().getCurrentPosition(), 300);
        play(62000);
        // At 62 s forward would give 67 s; it stops at the 65 s end and shows the full length.
        press(R.id.btnPlayFf_play);
        assertEquals("01min 05sec", text(R.id.txtPlayTime_play));
        assertEquals(65000, bar.getProgress());
    }

    @Test
    public void stopReleasesAndStartPlaysOnFromTheBar() throws Exception {
        open(true);
        press(R.id.btnPlayStart_play);
        // Start while playing only toasts.
        assertEquals("Already playing.", ShadowToast.getTextOfLatestToast());

        play(20000);
        press(R.id.btnPlayStop_play);
        // Stop drops the player and leaves the bar at the 20 s reached.
        assertNull(player());
        assertEquals(R.drawable.play_record_pause, icon());
        assertEquals(20000, bar.getProgress(), 200);

        press(R.id.btnPlayStop_play);
        assertEquals("Not playing.", ShadowToast.getTextOfLatestToast());

        press(R.id.btnPlayStart_play);
        // Start plays on from the bar's position with a new player.
        assertEquals(bar.getProgress(), player().getCurrentPosition(), 200);
        assertEquals(true, player().isPlaying());
        assertEquals(R.drawable.playnow, icon());
    }

    @Test
    public void goToEndAndTheEndOfPlayShowTheFullLength() throws Exception {
        open(true);
        // Playing 70 s runs past the 65 s end: the player is dropped and the bar shows the full
        // length.
        play(70000);
        assertNull(player());
        assertEquals(65000, bar.getProgress());
        assertEquals("01min 05sec", text(R.id.txtPlayTime_play));
        assertEquals(R.drawable.play_record_pause, icon());

        // From the bar's start, go-to-end likewise drops the player and shows the full length.
        bar.setProgress(0);
        press(R.id.btnPlayStart_play);
        press(R.id.btnPlayGoEnd_play);
        assertNull(player());
        assertEquals(65000, bar.getProgress());
        assertEquals("01min 05sec", text(R.id.txtPlayTime_play));
    }

    @Test
    public void missingExtrasPlayNothing() {
        // Only the path is given; the other five extras are missing.
        activity = Robolectric.buildActivity(PlayNowActivity.class,
                new Intent(app, PlayNowActivity.class).putExtra("PLAY_EXTRA_FILE_PATH", "x.mp4")).setup().get();
        assertEquals("No file was given to play.", ShadowToast.getTextOfLatestToast());
        assertNull(player());
    }

    @Test
    public void aFileThePlayerCannotOpenIsReported() {
        open(false);
        assertEquals("This file could not be played.", ShadowToast.getTextOfLatestToast());
        assertNull(player());
        assertEquals(R.drawable.play_record_pause, icon());
    }
}
