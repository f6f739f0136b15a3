/*
 * Tests the record-now screen together with the recording service it starts. A screen is built
 * from an intent, optionally asking it to start at once, and then runService builds
 * ServiceRecordNowActivity from the intent the screen started. The service only runs when the test
 * builds it, so the screen must always act before runService is called. Its MediaRecorder is read
 * through a shadow to check the source, format and output path. Call recording is simulated by
 * setting the phone's call state to off-hook and writing call preferences. Other tests cover
 * missing settings, the menu and keys, and launching from the home-screen widget.
 */
package kz.talrolor.vrecorder;

import static kz.talrolor.vrecorder.Fixtures.idle;
import static kz.talrolor.vrecorder.Fixtures.storeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import kz.talrolor.vrecorder.activity.MainTabActivity;
import kz.talrolor.vrecorder.activity.RecordNowActivity;
import kz.talrolor.vrecorder.service.ServiceRecordNowActivity;
import kz.talrolor.vrecorder.widget.RecordNowWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordNowTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The "TAB_NOW" extra is always set. With startNow, the screen begins recording during setup,
     * as the tests that use open(true) expect without any click.
     */
    private RecordNowActivity open(boolean startNow) {
        Intent intent = new Intent(app, RecordNowActivity.class).putExtra("TAB_NOW", "recordnow");
        if (startNow) {
            intent.putExtra("RECORD_EXTRA_START_NOW", true);
        }
        return Robolectric.buildActivity(RecordNowActivity.class, intent).setup().get();
    }

    private static String text(RecordNowActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the service that the screen started, as the system would. */
    private ServiceController<ServiceRecordNowActivity> runService() {
        // This takes the most recent service start request, so each call consumes one start; tests
        // that expect no start check for null instead.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceRecordNowActivity.class.getName(), started.getComponent().getClassName());
        // The service gets create and then a single start command with flags 0 and start id 1,
        // which is the order the system uses.
        return Robolectric.buildService(ServiceRecordNowActivity.class, started).create().startCommand(0, 1);
    }

    private static ShadowMediaRecorder recorder(ServiceController<?> service) {
        // The service's recorder is read by its private field name "m_recorder", so renaming that
        // field breaks every test that inspects the recorder.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(service.get(), "m_recorder"));
    }

    @Test
    public void startRecordsFromTheMicrophoneUntilStop() throws Exception {
        storeSettings(app);
        RecordNowActivity activity = open(false);
        activity.findViewById(R.id.btnRecordStart_record).performClick();

        String name = text(activity, R.id.txtFileName_record);
        // The name is a timestamp, "memo" when no call is in progress, then 44_1 and a final
        // field. The call test shows that the final field equals the audio source number: 1 for
        // the microphone, 4 for a voice call.
        assertTrue(name, name.matches("\\d{8}-\\d{6}_memo_44_1_1\\.mp4"));
        assertEquals("44.1kHz / Mono / Microphone", text(activity, R.id.txtAudioExtra_record));
        assertEquals("/KZapp/vrecorder/voice/myrec", text(activity, R.id.txtFileDir_record));
        assertEquals("Recording started.", ShadowToast.getTextOfLatestToast());

        ServiceController<ServiceRecordNowActivity> service = runService();
        ShadowMediaRecorder recorder = recorder(service);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(1, recorder.getAudioChannels());
        assertEquals(128000, recorder.getAudioEncodingBitRate());
        assertEquals(44100, recorder.getAudioSamplingRate());
        assertEquals(Fixtures.storage("KZapp/vrecorder/voice/myrec/" + name).getPath(), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // A new recording is given the category "New" in the memo store as soon as the service
        // records.
        assertEquals("New", app.getSharedPreferences("memo", Context.MODE_PRIVATE).getString(name + "_Category", null));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Real time must pass before idling runs the timer tick; after about 1.2 seconds the
        // display must show 1 to 9 seconds.
        Thread.sleep(1200);
        idle();
        String elapsed = text(activity, R.id.txtRecordTime_record);
        assertTrue(elapsed, elapsed.matches("00min 0[1-9]sec"));

        activity.findViewById(R.id.btnRecordStart_record).performClick();
        assertEquals("Already recording.", ShadowToast.getTextOfLatestToast());
        // A second start while recording shows a toast and starts no second service.
        assertNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.btnRecordStop_record).performClick();
        assertEquals("Recording stopped.", ShadowToast.getTextOfLatestToast());
        assertEquals(ServiceRecordNowActivity.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The test destroys the service itself, as the system would after the stop; this is what
        // releases the recorder and removes the foreground notification.
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        String stoppedAt = text(activity, R.id.txtRecordTime_record);
        // After stopping, the elapsed time shown must stay frozen even as time passes and the
        // looper runs.
        Thread.sleep(1200);
        idle();
        assertEquals(stoppedAt, text(activity, R.id.txtRecordTime_record));

        activity.findViewById(R.id.btnRecordStop_record).performClick();
        assertEquals("Not recording.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = NoAudioRecorder.class)
    public void aStopBeforeAnyAudioStillReleasesTheRecorderAndItsNotification() {
        // Even when the recorder is stopped before any audio has been recorded, destroying the
        // service must still release it and leave the foreground state.
        storeSettings(app);
        RecordNowActivity activity = open(true);
        ServiceController<ServiceRecordNowActivity> service = runService();
        ShadowMediaRecorder recorder = recorder(service);

        activity.findViewById(R.id.btnRecordStop_record).performClick();
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void withoutSettingsNothingStarts() {
        RecordNowActivity activity = open(true);
        assertEquals("Settings are not set yet. Open Settings once.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", text(activity, R.id.txtFileName_record));
    }

    /**
     * Sets the phone to off-hook and turns on call recording; the call state and number are
     * written only when given, so tests can leave either one unknown.
     */
    private void inCall(String state, String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        SharedPreferences.Editor editor = prefs.edit().putBoolean("IsAudioSourceVoiceCall", true);
        if (state != null) {
            editor.putString("CallStateNow", state);
        }
        if (number != null) {
            editor.putString("CallNumberNow", number);
        }
        editor.commit();
    }

    @Test
    public void duringACallItRecordsTheCallWithTheSourceItsScopeGives() {
        storeSettings(app);
        inCall("outgoing", "0123");
        // Each row holds a scope, the expected audio source and its label. The call is outgoing,
        // so "all" and "outgoing" record the voice call (4), while "incoming" falls back to the
        // microphone (1). The folder stays "outgoing" in every case.
        String[][] scopes = { { "all", "4", "Voice call" }, { "outgoing", "4", "Voice call" },
                { "incoming", "1", "Microphone" } };
        for (String[] scope : scopes) {
            prefs.edit().putString("IsAudioSourceVoiceCall_Scope", scope[0]).commit();
            RecordNowActivity activity = open(true);

            String name = text(activity, R.id.txtFileName_record);
            assertTrue(name, name.matches("\\d{8}-\\d{6}_0123_44_1_" + scope[1] + "\\.mp4"));
            assertEquals("/KZapp/vrecorder/voice/outgoing", text(activity, R.id.txtFileDir_record));
            assertEquals("44.1kHz / Mono / " + scope[2], text(activity, R.id.txtAudioExtra_record));
            assertEquals("Recording the outgoing call.\n(speakerphone off)", ShadowToast.getTextOfLatestToast());
            // Each pass starts one service, which runService consumes, so the next pass sees only
            // its own start.
            assertEquals(Integer.parseInt(scope[1]), recorder(runService()).getAudioSource());
        }
    }

    @Test
    public void aTemporarySpeakerphoneStaysOnUntilTheServiceRecords() {
        storeSettings(app);
        inCall("incoming", "0456");
        // With "temporary-on", the speakerphone is switched on when recording begins, before the
        // service runs.
        prefs.edit().putString("IsSpeakerphone", "temporary-on").commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        open(true);
        assertEquals("Recording the incoming call.\n(speakerphone on for a moment)", ShadowToast.getTextOfLatestToast());
        assertTrue(audio.isSpeakerphoneOn());

        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(runService()).getState());
        assertTrue(audio.isSpeakerphoneOn());
        // Advancing the main looper's clock by 500 ms runs the delayed switch-off; until then the
        // speakerphone stays on, even after the service is recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void duringACallWithoutTheNumberItStops() {
        storeSettings(app);
        inCall("incoming", null);
        RecordNowActivity activity = open(true);
        assertEquals("The call state or number is not known.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Even with call recording turned off, the start button is refused while the phone is
        // off-hook and the number is unknown, so this check follows the phone state rather than
        // the preference.
        prefs.edit().putBoolean("IsAudioSourceVoiceCall", false).commit();
        activity.findViewById(R.id.btnRecordStart_record).performClick();
        assertEquals("The call state or number is not known.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void menuBackAndHome() {
        RecordNowActivity activity = open(false);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Without the plug-in the menu has three items: item 1 asks before opening the store page,
        // item 2 opens the information screen and item 3 opens settings.
        assertEquals(3, menu.size());

        activity.onOptionsItemSelected(menu.findItem(1));
        AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
        store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog's button run, and it starts the store intent
        // checked next.
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=kz.talrolor.vrecorder_plus",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        activity.onOptionsItemSelected(menu.findItem(2));
        assertEquals(".activity.InformationActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        activity.onOptionsItemSelected(menu.findItem(3));
        assertEquals(".activity.SettingsPreferenceActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());

        // A full press and release of the back key must leave the screen open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        // The home button starts the launcher's home screen instead of finishing the screen.
        activity.findViewById(R.id.btnGoHome_record).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theWidgetOpensTheRecordTabWhichStartsRecordingAtOnce() throws Exception {
        storeSettings(app);
        // A widget is created through the AppWidgetManager shadow and its start button clicked;
        // idling then runs the resulting activity start.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RecordNowWidget.class,
                R.layout.widget_recordnow);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
                .findViewById(R.id.btnRecordStart_widget).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), opened.getComponent().getClassName());
        // The widget opens the main tabs at tab index 3, which is expected to be the record tab.
        assertEquals(3, opened.getIntExtra("MAIN_EXTRA_CURRENT_TAB", 0));

        // The current tab's content intent is used to build the record screen by hand. Recording
        // is expected to have begun without a click, so that intent must carry the request to
        // start at once.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, opened).setup().get();
        TabHost.TabSpec tab = shadowOf(main.getTabHost()).getCurrentTabSpec();
        Intent tabIntent = shadowOf(tab).getContentAsIntent();
        RecordNowActivity activity = Robolectric.buildActivity(RecordNowActivity.class, tabIntent).setup().get();

        assertTrue(text(activity, R.id.txtFileName_record).endsWith("_memo_44_1_1.mp4"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(runService()).getState());
    }
}
