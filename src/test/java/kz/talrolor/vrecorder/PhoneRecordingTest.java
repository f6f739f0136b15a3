/*
 * Drives call recording end to end under Robolectric. Call broadcasts go to the application with
 * the telephony call state set to match. The receiver stores the call's state and number in the
 * default preferences and, when IsPhoneReceive is on, asks for ServiceRecordPhone starts.
 * runStarts plays those starts into one service controller, and recorder reads the service's
 * m_recorder field so the shadow recorder's source, rate, path and state can be checked. The
 * service field carries one instance across a test; loops set it back to null so that each case
 * gets a fresh service.
 */
package kz.talrolor.vrecorder;

import static kz.talrolor.vrecorder.Fixtures.idle;
import static kz.talrolor.vrecorder.Fixtures.storeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.time.Duration;

import kz.talrolor.vrecorder.activity.RecordPhoneNowActivity;
import kz.talrolor.vrecorder.service.ServiceRecordPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneRecordingTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Null until the first start; later starts in the same test reach the same instance, as on a
     * device.
     */
    private ServiceController<ServiceRecordPhone> service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Sends a call broadcast as the system would, with the phone in the matching call state. */
    private void call(String state, String number) {
        Intent intent;
        // A null state stands for an outgoing call, sent as NEW_OUTGOING_CALL; any other state is
        // sent as a phone state change.
        if (state == null) {
            intent = new Intent("android.intent.action.NEW_OUTGOING_CALL");
            // A null number leaves the extra out, while an empty string is sent as is; the tests
            // check both.
            if (number != null) {
                intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
            }
        } else {
            intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state);
            if (number != null) {
                intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
            }
            // Keeps getCallState in step with the broadcast: ringing and off-hook map to their
            // call states, anything else to idle.
            int callState = state.equals(TelephonyManager.EXTRA_STATE_RINGING) ? TelephonyManager.CALL_STATE_RINGING
                    : state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ? TelephonyManager.CALL_STATE_OFFHOOK
                    : TelephonyManager.CALL_STATE_IDLE;
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        }
        app.sendBroadcast(intent);
        // idle lets the receiver handle the broadcast before the caller checks its effects.
        idle();
    }

    /** Runs the service starts that the receiver asked for on one service, as the system would. */
    private void runStarts() {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(ServiceRecordPhone.class.getName(), start.getComponent().getClassName());
            if (service == null) {
                // create runs only once, as the system creates a service once and then sends it
                // each start.
                service = Robolectric.buildService(ServiceRecordPhone.class, start).create();
            }
            // withIntent sets the intent that the next onStartCommand receives; every start goes
            // with flags 0 and start id 1.
            service.withIntent(start).startCommand(0, 1);
        }
    }

    private ShadowMediaRecorder recorder() {
        // Read by reflection; null while the service has not started recording. A service must
        // have been built first.
        MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "m_recorder");
        return recorder == null ? null : shadowOf(recorder);
    }

    private File recorded() {
        // The path that the service gave the recorder as its output file.
        return new File(recorder().getOutputPath());
    }

    private void receiving() {
        // storeSettings supplies 44100 Hz and one channel, which show in file names as 44_1;
        // IsPhoneReceive turns call recording on.
        storeSettings(app);
        prefs.edit().putBoolean("IsPhoneReceive", true).commit();
    }

    @Test
    public void callsStoreTheirStateAndNumberAndNothingElseWhenReceivingIsOff() {
        call(null, "0123");
        assertEquals("outgoing", prefs.getString("CallStateNow", null));
        assertEquals("0123", prefs.getString("CallNumberNow", null));

        call(TelephonyManager.EXTRA_STATE_RINGING, "0456");
        assertEquals("incoming", prefs.getString("CallStateNow", null));
        assertEquals("0456", prefs.getString("CallNumberNow", null));

        // An empty incoming number is stored as nonumber.
        call(TelephonyManager.EXTRA_STATE_RINGING, "");
        assertEquals("nonumber", prefs.getString("CallNumberNow", null));
        call(null, null);
        assertEquals("nonumber", prefs.getString("CallNumberNow", null));

        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // With receiving off, going off-hook starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anOutgoingCallIsRecordedFromOffHookUntilIdle() {
        receiving();
        // The outgoing broadcast brings the number; the off-hook state change then asks for the
        // start.
        call(null, "0123");
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        runStarts();

        File file = recorded();
        assertEquals(Fixtures.storage("KZapp/vrecorder/voice/outgoing"), file.getParentFile());
        // The name is an eight-digit date, a six-digit time, the number, then rate 44, one channel
        // and the audio source, here 1 for MediaRecorder.AudioSource.MIC.
        assertTrue(file.getName(), file.getName().matches("\\d{8}-\\d{6}_0123_44_1_1\\.mp4"));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder().getAudioSource());
        assertEquals(44100, recorder().getAudioSamplingRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        // New recordings get the category New in the memo preferences, keyed by file name plus
        // _Category.
        assertEquals("New", app.getSharedPreferences("memo", 0).getString(file.getName() + "_Category", null));
        assertEquals("[Voice Recorder]\nCall recording started.\n(speakerphone off)", ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(RecordPhoneNowActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Kept so its state can still be read after the service is destroyed.
        ShadowMediaRecorder recorder = recorder();
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The idle broadcast makes the receiver stop the service; Robolectric only records the
        // stop, so the test destroys the service itself as the system would.
        assertEquals(ServiceRecordPhone.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("[Voice Recorder]\nCall recording stopped.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    /**
     * NoAudioRecorder makes stop() throw, yet the recorder must still be released and the
     * foreground notification removed.
     */
    @Test
    @Config(shadows = NoAudioRecorder.class)
    public void aCallEndingBeforeAnyAudioStillReleasesTheRecorder() {
        receiving();
        call(null, "0123");
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        runStarts();
        ShadowMediaRecorder recorder = recorder();

        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void anIncomingCallWithoutANumberIsRecordedAsNoNumberAndSaysSo() {
        receiving();
        call(TelephonyManager.EXTRA_STATE_RINGING, null);
        // This toast comes at ringing time, from the broadcast, before any service start.
        assertEquals("[Voice Recorder]\nThe phone number could not be read; it is saved as nonumber.",
                ShadowToast.getTextOfLatestToast());
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        runStarts();

        assertEquals(Fixtures.storage("KZapp/vrecorder/voice/incoming"), recorded().getParentFile());
        assertTrue(recorded().getName().contains("_nonumber_44_1_1"));
    }

    @Test
    public void theVoiceCallSourceFollowsItsScope() {
        receiving();
        prefs.edit().putBoolean("IsAudioSourceVoiceCall", true).commit();
        // Each case is scope, call direction and expected source. The source is 4,
        // MediaRecorder.AudioSource.VOICE_CALL, when the scope is all or matches the direction,
        // and 1 for the microphone otherwise; scope outgoing with an incoming call gives 1.
        String[][] cases = { { "all", "incoming", "4" }, { "incoming", "incoming", "4" },
                { "outgoing", "incoming", "1" }, { "outgoing", "outgoing", "4" }, { "incoming", "outgoing", "1" } };
        for (String[] c : cases) {
            prefs.edit().putString("IsAudioSourceVoiceCall_Scope", c[0]).commit();
            // A fresh service per case: the previous case's service is still recording, and a
            // start to it would be refused as in the already-recording test.
            service = null;
            if (c[1].equals("incoming")) {
                call(TelephonyManager.EXTRA_STATE_RINGING, "0456");
            } else {
                call(null, "0123");
            }
            call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
            runStarts();
            assertEquals(c[0] + "/" + c[1], Integer.parseInt(c[2]), recorder().getAudioSource());
            // The last number in the file name is the audio source used.
            assertTrue(recorded().getName().endsWith("_1_" + c[2] + ".mp4"));
        }
    }

    @Test
    public void theStartDelayWaitsForTheCallsInItsScope() {
        receiving();
        // A one-second delay that applies to incoming calls only, so this outgoing call records at
        // once and its toast has no delay line.
        prefs.edit().putString("IsPhoneReceive_DelayStartMsec", "1000")
                .putString("IsPhoneReceive_DelayStartMsec_Scope", "incoming").commit();
        call(null, "0123");
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        runStarts();
        assertEquals("[Voice Recorder]\nCall recording started.\n(speakerphone off)", ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("IsPhoneReceive_DelayStartMsec_Scope", "all").commit();
        service = null;
        call(null, "0123");
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        runStarts();
        // With scope all the start waits: no recorder exists until the looper clock moves 1000 ms.
        assertNull(recorder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[Voice Recorder]\nCall recording started.\n(speakerphone off)\nRecording starts after 1 seconds.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
    }

    @Test
    public void theSpeakerphoneIsOffTemporarilyOnOrAlwaysOn() {
        receiving();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each case is mode, toast line and whether the speakerphone is still on after 500 ms:
        // both turn it on at start, and only always-on leaves it on.
        String[][] cases = { { "always-on", "(speakerphone on)", "true" },
                { "temporary-on", "(speakerphone on for a moment)", "false" } };
        for (String[] c : cases) {
            prefs.edit().putString("IsSpeakerphone", c[0]).commit();
            // Reset before each case, so the on state must come from the service.
            audio.setSpeakerphoneOn(false);
            service = null;
            call(null, "0123");
            call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
            runStarts();
            assertEquals("[Voice Recorder]\nCall recording started.\n" + c[1], ShadowToast.getTextOfLatestToast());
            assertTrue(audio.isSpeakerphoneOn());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(Boolean.parseBoolean(c[2]), audio.isSpeakerphoneOn());
        }
    }

    @Test
    public void withoutSettingsNothingIsRecorded() {
        // IsPhoneReceive alone, without the stored sampling settings.
        prefs.edit().putBoolean("IsPhoneReceive", true).commit();
        call(null, "0123");
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        runStarts();
        assertNull(recorder());
        assertEquals("Settings are not set yet. Open Settings once.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notOffHookRecordsNothingAndASecondStartIsRefused() {
        receiving();
        call(TelephonyManager.EXTRA_STATE_RINGING, "0456");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Built by hand from the queued start while the phone still rings, so the service sees no
        // active call.
        service = Robolectric.buildService(ServiceRecordPhone.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        // A second start with a plain intent also records nothing.
        service.withIntent(new Intent(app, ServiceRecordPhone.class)).startCommand(0, 2);
        assertNull(recorder());
        assertEquals("[Voice Recorder]\nNo call is active, so nothing is recorded.", ShadowToast.getTextOfLatestToast());

        // Going off-hook sends a start to the same instance, which now records; a further off-hook
        // start is refused.
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        runStarts();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        runStarts();
        assertEquals("[Voice Recorder]\nA call is already being recorded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoNumberEverReceivedItRecordsAnErrNumberOutgoingCall() {
        receiving();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // No broadcast came first, so no number is stored; the phone is off-hook and the plain
        // start records anyway.
        service = Robolectric.buildService(ServiceRecordPhone.class, new Intent(app, ServiceRecordPhone.class))
                .create().startCommand(0, 1);

        assertEquals(Fixtures.storage("KZapp/vrecorder/voice/outgoing"), recorded().getParentFile());
        assertTrue(recorded().getName().contains("_errnumber_44_1_1"));
        // showedToast looks at every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast(
                "[Voice Recorder]\nNo phone number was received; the call is saved as errnumber (outgoing)."));
    }
}
