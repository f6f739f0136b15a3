/*
 * Checks three parts of the app under Robolectric. The first is that opening the main tabs leads
 * to settings that hold every key with its default stored, so a record-now start reaches the
 * recording service. The second is that the information screen shows storage paths, toggles its
 * sections and opens store pages. The third is that the debug log file under external storage is
 * written only while "IsDebugOn1" is true. Each test starts from mounted storage and the default
 * preferences.
 */
package kz.talrolor.vrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kz.talrolor.vrecorder.activity.InformationActivity;
import kz.talrolor.vrecorder.activity.MainTabActivity;
import kz.talrolor.vrecorder.activity.RecordNowActivity;
import kz.talrolor.vrecorder.activity.SettingsPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsInformationLogTest {
    private Application app;
    private SharedPreferences prefs;

    /**
     * Marks external storage as mounted, since both the shown paths and the log file are resolved
     * under it.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Starting the main tabs also starts the guide and the settings screen, and building settings
     * must write each default so recording can later read it.
     */
    @Test
    public void settingsHoldEveryKeyAndStoreTheirDefaultsSoRecordingCanStart() {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        shadowOf(app).getNextStartedActivity(); // the guide, started last
        // Started intents are popped most recent first, so the second pop is the settings intent
        // started before the guide.
        Intent settingsIntent = shadowOf(app).getNextStartedActivity();
        SettingsPreferenceActivity settings =
                Robolectric.buildActivity(SettingsPreferenceActivity.class, settingsIntent).setup().get();

        // Each row holds a list key, its stored default and its allowed values separated by
        // spaces. A null third field means the values are not compared, as for the memo color.
        String[][] lists = {
            { "SamplingRate", "44100", "8000 22050 32000 44100 48000" },
            { "AudioChannels", "1", "1 2" },
            { "IsAudioSourceVoiceCall_Scope", "all", "all outgoing incoming" },
            { "IsPhoneReceive_DelayStartMsec", "0", "0 1000 2000 3000 5000" },
            { "IsPhoneReceive_DelayStartMsec_Scope", "all", "all outgoing incoming" },
            { "IsSpeakerphone", "off", "off temporary-on always-on" },
            { "ListViewMemoColor", "FFCCCCCC", null } };
        for (String[] list : lists) {
            ListPreference preference = (ListPreference) settings.findPreference(list[0]);
            // The key doubles as the failure message, so a wrong default names its preference.
            assertEquals(list[0], list[1], prefs.getString(list[0], null));
            assertEquals(preference.getEntries().length, preference.getEntryValues().length);
            if (list[2] != null) {
                assertArrayEquals(list[2].split(" "), preference.getEntryValues());
            }
            assertTrue(preference.getTitle().length() > 0 && preference.getSummary().length() > 0);
        }
        // These check boxes must each have a title and a stored false. Reading with a default of
        // true fails if nothing was stored.
        for (String check : new String[] { "IsRecordLED", "IsPhoneReceive", "IsAudioSourceVoiceCall",
                "IsNotShow_ListPlayTime", "IsNotShow_ListPhoneDisplayName", "IsDebugOn1" }) {
            assertTrue(check, settings.findPreference(check).getTitle().length() > 0);
            assertFalse(check, prefs.getBoolean(check, true));
        }

        // With defaults stored, a record tab asked to start at once must hand off to the recording
        // service.
        Intent recordTab = new Intent(app, RecordNowActivity.class).putExtra("RECORD_EXTRA_START_NOW", true);
        Robolectric.buildActivity(RecordNowActivity.class, recordTab).setup();
        assertEquals(".service.ServiceRecordNowActivity",
                shadowOf(app).getNextStartedService().getComponent().getShortClassName());
    }

    /**
     * Builds the information screen without extras, so the guide section starts collapsed.
     */
    @Test
    public void informationShowsThePathsTogglesSectionsAndOpensTheStore() {
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        String storage = Environment.getExternalStorageDirectory().toString();
        // The expected text joins four paths with a full-width colon: storage, the app's voice
        // folder on it, the parent of the app's data folder, and the files folder.
        assertEquals(storage + " ： " + storage + "/KZapp/vrecorder/voice ： "
                + app.getFilesDir().getParentFile().getParent() + " ： " + app.getFilesDir(),
                ((TextView) info.findViewById(R.id.Information_Text_AppPathInfo)).getText().toString());

        int[][] sections = { { R.id.Information_Text1_Title, R.id.Information_Text1_Area },
            { R.id.Information_Text2_Title, R.id.Information_Text2_Area },
            { R.id.Information_Text3_Title, R.id.Information_Text3_Area },
            { R.id.Information_Text4_Title, R.id.Information_Text4_Area },
            { R.id.Information_Text5_Title, R.id.Information_Text5_Area },
            { R.id.groupLast_Title_info, R.id.groupLast_info } };
        assertEquals(View.GONE, info.findViewById(R.id.Information_Text1_Area).getVisibility());
        // Each title click flips its area between visible and gone, and a second click restores
        // the area's starting state.
        for (int[] section : sections) {
            int before = info.findViewById(section[1]).getVisibility();
            info.findViewById(section[0]).performClick();
            assertEquals(before == View.VISIBLE ? View.GONE : View.VISIBLE,
                    info.findViewById(section[1]).getVisibility());
            info.findViewById(section[0]).performClick();
            assertEquals(before, info.findViewById(section[1]).getVisibility());
        }

        // Buttons and pages pair by index: the first two open the app's own page, the third the
        // plug-in's, and the last the developer page.
        int[] buttons = { R.id.btn_OpenGooglePlay_info, R.id.btn_OpenGooglePlay2_info,
            R.id.btn_OpenGooglePlay_Plugin_info, R.id.btn_OpenGooglePlay_OtheApl_info };
        String[] pages = { "details?id=kz.talrolor.vrecorder", "details?id=kz.talrolor.vrecorder",
            "details?id=kz.talrolor.vrecorder_plus", "developer?id=KZapp" };
        for (int i = 0; i < buttons.length; i++) {
            TextView button = (TextView) info.findViewById(buttons[i]);
            assertTrue(button.getText().length() > 0);
            button.performClick();
            Intent page = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://play.google.com/store/apps/" + pages[i], page.getData().toString());
        }

        // The "OPEN_EASY_GUIDE" extra opens the screen with section 1 already visible.
        InformationActivity guide = Robolectric.buildActivity(InformationActivity.class,
                new Intent(app, InformationActivity.class).putExtra("OPEN_EASY_GUIDE", true)).setup().get();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.Information_Text1_Area).getVisibility());
    }

    @Test
    public void theDebugLogIsWrittenOnlyWithDebugOn() throws Exception {
        File log = Fixtures.storage("KZapp/vrecorder/logs/vrecorder.log");
        // With debug off, creating an activity must not even create the log file.
        ActivityController<InformationActivity> off = Robolectric.buildActivity(InformationActivity.class).setup();
        assertFalse(log.exists());
        off.destroy();

        prefs.edit().putBoolean("IsDebugOn1", true).commit();
        ActivityController<MainTabActivity> on = Robolectric.buildActivity(MainTabActivity.class).setup();
        on.destroy();
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Each line starts with "[I]:", a date and time with slashes, a dash and colons, the class
        // and the method, each separated by a colon.
        assertTrue(text, text.matches("(?s).*\\[I\\]:\\d{4}/\\d\\d/\\d\\d-\\d\\d:\\d\\d:\\d\\d:MainTabActivity:onCreate:\n.*"));
        assertTrue(text, text.contains(":MainTabActivity:InitApp:APL VERSION = 1.0\n"));

        // Turning debug off again must leave the existing log exactly the same length.
        long length = log.length();
        prefs.edit().putBoolean("IsDebugOn1", false).commit();
        Robolectric.buildActivity(InformationActivity.class).setup();
        assertEquals(length, log.length());
    }
}
