/*
 * Checks MainTabActivity under Robolectric: the four tabs and their intents, the first-start flow
 * keyed on the stored AplVersion, the tab chosen by MAIN_EXTRA_CURRENT_TAB, the back confirmation
 * and the stop without storage. Each test stores what it needs in the default preferences before
 * launch builds the activity through setup. It then reads the tab host through ShadowTabHost and
 * the started activities through the application shadow.
 */
package kz.talrolor.vrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TabHost;

import kz.talrolor.vrecorder.activity.InformationActivity;
import kz.talrolor.vrecorder.activity.MainTabActivity;
import kz.talrolor.vrecorder.activity.RecordNowActivity;
import kz.talrolor.vrecorder.activity.SelectRecFileActivity;
import kz.talrolor.vrecorder.activity.SettingsPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    /**
     * Three search fields for each list tab; OK on the exit dialog must remove every one of them
     * while keeping AplVersion.
     */
    private static final String[] SEARCH_KEYS = {
        "SearchValue_myrec_Category", "SearchValue_myrec_Memo", "SearchValue_myrec_PhoneNumber",
        "SearchValue_incoming_Category", "SearchValue_incoming_Memo", "SearchValue_incoming_PhoneNumber",
        "SearchValue_outgoing_Category", "SearchValue_outgoing_Memo", "SearchValue_outgoing_PhoneNumber" };

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Mounted by default; the no-storage test overrides this before launching.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private MainTabActivity launch(Intent intent) {
        // setup() runs create through resume, so the tabs and any first-start activities exist
        // when it returns.
        return Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
    }

    @Test
    public void firstStartBuildsFourTabsAndOpensSettingsThenTheGuide() {
        MainTabActivity main = launch(new Intent(app, MainTabActivity.class));

        ShadowTabHost tabs = shadowOf(main.getTabHost());
        String[][] expected = {
            { "myrec", "My recordings" }, { "outgoing", "Outgoing" },
            { "incoming", "Incoming" }, { "recordnow", "Record" } };
        for (String[] tab : expected) {
            TabHost.TabSpec spec = tabs.getSpecByTag(tab[0]);
            assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
            Intent content = shadowOf(spec).getContentAsIntent();
            assertEquals(tab[0], content.getStringExtra("TAB_NOW"));
            // The three list tabs share SelectRecFileActivity and are told apart only by TAB_NOW;
            // recordnow alone uses RecordNowActivity.
            assertEquals(tab[0].equals("recordnow") ? RecordNowActivity.class.getName()
                    : SelectRecFileActivity.class.getName(), content.getComponent().getClassName());
            // Without MAIN_EXTRA_CURRENT_TAB no tab asks to start recording.
            assertFalse(content.hasExtra("RECORD_EXTRA_START_NOW"));
        }
        assertEquals("myrec", tabs.getCurrentTabSpec().getTag());

        // The shadow hands back the newest start first, so the guide comes out before settings,
        // which was started earlier.
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("OPEN_EASY_GUIDE", false));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        // The version is stored on first start; the later tests store it beforehand to skip both
        // screens.
        assertEquals("1.0", prefs.getString("AplVersion", null));
    }

    @Test
    public void secondStartOfTheSameVersionOpensNeither() {
        prefs.edit().putString("AplVersion", "1.0").commit();
        launch(new Intent(app, MainTabActivity.class));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void currentTabThreeOpensRecordNowAndAsksItToStart() {
        prefs.edit().putString("AplVersion", "1.0").commit();
        // Index 3 is the fourth tab, recordnow; choosing it also puts RECORD_EXTRA_START_NOW true
        // on its intent.
        MainTabActivity main = launch(new Intent(app, MainTabActivity.class).putExtra("MAIN_EXTRA_CURRENT_TAB", 3));

        TabHost.TabSpec current = shadowOf(main.getTabHost()).getCurrentTabSpec();
        assertEquals("recordnow", current.getTag());
        assertTrue(shadowOf(current).getContentAsIntent().getBooleanExtra("RECORD_EXTRA_START_NOW", false));
    }

    @Test
    public void backAsksFirstAndOkClearsTheSearchesAndFinishes() {
        SharedPreferences.Editor editor = prefs.edit().putString("AplVersion", "1.0");
        for (String key : SEARCH_KEYS) {
            editor.putString(key, "x");
        }
        editor.commit();
        MainTabActivity main = launch(new Intent(app, MainTabActivity.class));

        // Back only opens the dialog; the activity keeps running until OK is pressed.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        assertFalse(main.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted, so finishing and the removals have happened before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        for (String key : SEARCH_KEYS) {
            // contains must be false: the keys are removed, not set to empty.
            assertFalse(key, prefs.contains(key));
        }
        assertEquals("1.0", prefs.getString("AplVersion", null));
    }

    @Test
    public void withoutStorageItSaysSoAndFinishes() {
        // Overrides setUp's mounted state before the activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainTabActivity main = launch(new Intent(app, MainTabActivity.class));

        assertTrue(main.isFinishing());
        assertEquals("External storage is not available.", ShadowToast.getTextOfLatestToast());
        // No tab and no started activity: the storage check stops the start before tabs or
        // first-start screens are set up.
        assertNull(shadowOf(main.getTabHost()).getSpecByTag("myrec"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
