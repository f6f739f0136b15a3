/*
 * Drives the recording list screen under Robolectric: each test writes recordings into a tab
 * folder through Fixtures, opens the tab, and reads the list rows back as text. The list has two
 * levels. It shows days first, and clicking a day shows that day's files under a "◀ Back" row.
 * Clicking a file row opens a dialog whose items 0, 1 and 2 play, edit the memo and delete. Memos
 * live in the "memo" preferences under keys made of the file name plus "_Category" or "_Memo", and
 * search values live in the default preferences under keys made of "SearchValue_", the tab name
 * and the field. List clicks are followed by waitForList before rows are read.
 */
package kz.talrolor.vrecorder;

import static kz.talrolor.vrecorder.Fixtures.click;
import static kz.talrolor.vrecorder.Fixtures.idle;
import static kz.talrolor.vrecorder.Fixtures.recording;
import static kz.talrolor.vrecorder.Fixtures.rows;
import static kz.talrolor.vrecorder.Fixtures.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;

import kz.talrolor.vrecorder.activity.SelectRecFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class)
public class SelectRecFileActivityTest {
    /**
     * The application context that every tab and preference lookup in these tests goes through.
     */
    private Application app;
    /**
     * The "memo" preferences, opened with mode 0; tests seed and check per-file category and memo
     * entries here.
     */
    private SharedPreferences memo;

    /**
     * Marks external storage as mounted before each test, since the recording folders are resolved
     * under it.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        memo = app.getSharedPreferences("memo", 0);
    }

    /**
     * Opens the activity on the named tab folder ("myrec", "incoming", "outgoing") through
     * Fixtures.
     */
    private SelectRecFileActivity open(String tab) throws Exception {
        return Fixtures.openTab(app, tab);
    }

    private static ListView list(SelectRecFileActivity activity) {
        return (ListView) activity.findViewById(R.id.listRecordFiles);
    }

    @Test
    public void daysAreListedNewestFirstWithTheirCountsAndOtherNamesSkipped() throws Exception {
        // The first two names share a day and the third is a later day; the last three names show
        // what the list must skip.
        recording("myrec", "20240102-100000_memo_44_1_1.mp4", 10);
        recording("myrec", "20240102-110000_memo_44_1_1.mp4", 10);
        recording("myrec", "20240105-090000_memo_8.mp4", 10);
        // "notes.txt" has no date-time prefix, the next name has no field after the number, and
        // the one after has a seven-digit date. None of the three is counted.
        recording("myrec", "notes.txt", 10);
        recording("myrec", "20240103-100000_memo.mp4", 10);
        recording("myrec", "2024010-100000_memo_44.mp4", 10);

        SelectRecFileActivity activity = open("myrec");

        // Days come newest first, each with its weekday and file count: 01/05 has one file and
        // 01/02 has two, and 01/03 does not appear because its only file was skipped.
        assertEquals(Arrays.asList("2024/01/05 | (Fri) / 1 files |", "2024/01/02 | (Tue) / 2 files |"),
                rows(list(activity)));
    }

    @Test
    public void aDayListsItsFilesNewestFirstAfterABackRow() throws Exception {
        // 1536 bytes shows as "1.50KB" (1536 / 1024 = 1.5), while the 5-byte file shows as
        // "5byte".
        File older = recording("myrec", "20240102-100000_memo_44_1_1.mp4", 1536);
        recording("myrec", "20240102-110000_memo_22_2_4.mp4", 5);
        recording("myrec", "20240105-090000_memo_8.mp4", 10);
        // Only this file gets a known duration of 65000 ms, shown as "01min 05sec". The others
        // have no media info and show "(unplayable)".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.getPath()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Seeds a category and a memo for the older file; the row shows them together as
        // "[Work]hello", and a file with none shows "(no memo)".
        memo.edit().putString(older.getName() + "_Category", "Work")
                .putString(older.getName() + "_Memo", "hello").commit();
        SelectRecFileActivity activity = open("myrec");

        // Row 1 is 01/02, because row 0 is the newer day 01/05.
        click(list(activity), 1);
        waitForList(activity);

        // The trailing name fields decode as expected: "44_1_1" gives 44.1kHz / Mono / Microphone
        // and "22_2_4" gives 22.05kHz / Stereo / Voice call. On this tab the number field shows as
        // "Voice memo".
        assertEquals(Arrays.asList("◀ Back |",
                "2024/01/02 11:00:00 ~ | 20240102-110000_memo_22_2_4.mp4 | (unplayable) - 5byte"
                        + " | 22.05kHz / Stereo / Voice call | Voice memo | (no memo) |",
                "2024/01/02 10:00:00 ~ | 20240102-100000_memo_44_1_1.mp4 | 01min 05sec - 1.50KB"
                        + " | 44.1kHz / Mono / Microphone | Voice memo | [Work]hello |"),
                rows(list(activity)));

        // Clicking the "◀ Back" row returns to the two day rows.
        click(list(activity), 0);
        waitForList(activity);
        assertEquals(2, list(activity).getCount());

        // Re-enters a day, then the hardware back key must also return to the day list, with the
        // newest day first again.
        click(list(activity), 0);
        waitForList(activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForList(activity);
        assertEquals("2024/01/05 | (Fri) / 1 files |", rows(list(activity)).get(0));
    }

    /**
     * An empty tab lists no rows, and opening the tab leaves its folder in place on storage.
     */
    @Test
    public void anEmptyFolderListsNothing() throws Exception {
        SelectRecFileActivity activity = open("outgoing");
        assertEquals(0, list(activity).getCount());
        assertTrue(Fixtures.storage("KZapp/vrecorder/voice/outgoing").isDirectory());
    }

    /** Opens the only day, then the dialog of the file in the given row. */
    private static AlertDialog fileDialog(SelectRecFileActivity activity, int row) throws Exception {
        click(list(activity), 0);
        waitForList(activity);
        click(list(activity), row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Menu item ids 1 to 6 map to two plug-in store prompts, the total, search, information and
     * settings, in that order.
     */
    @Test
    public void theOptionsMenuTotalsSearchesAndOpensInfoSettingsAndTheStore() throws Exception {
        recording("myrec", "20240102-100000_memo_44_1_1.mp4", 1000);
        recording("myrec", "20240105-090000_memo_8.mp4", 536);
        SelectRecFileActivity activity = open("myrec");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(6, menu.size());

        activity.onOptionsItemSelected(menu.findItem(3));
        // Totals on the day list count every file in the tab: 1000 + 536 = 1536 bytes, shown as
        // "1.50KB".
        assertEquals("[My recordings]\nFiles: 2\nSize: 1.50KB", ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(menu.findItem(4));
        assertEquals("Search", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        activity.onOptionsItemSelected(menu.findItem(5));
        assertEquals(".activity.InformationActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        activity.onOptionsItemSelected(menu.findItem(6));
        assertEquals(".activity.SettingsPreferenceActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());

        // Both plug-in items open the same "Plug-in" dialog, and its positive button opens the
        // plug-in's store page as an ACTION_VIEW intent.
        for (int pluginItem = 1; pluginItem <= 2; pluginItem++) {
            activity.onOptionsItemSelected(menu.findItem(pluginItem));
            AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Plug-in", shadowOf(store).getTitle().toString());
            store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=kz.talrolor.vrecorder_plus",
                    page.getData().toString());
        }

        // Inside a day the total is not computed; a toast asks the user to go back to the dates
        // instead.
        click(list(activity), 0);
        waitForList(activity);
        activity.onOptionsItemSelected(menu.findItem(3));
        assertEquals("Go back to the dates to see the total.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Item 0 of the file dialog must start the player. The six extras carry the same text as the
     * row's fields, with the number field holding "Voice memo" on this tab.
     */
    @Test
    public void playStartsThePlayerWithTheRowsSixValues() throws Exception {
        File file = recording("myrec", "20240102-100000_memo_44_1_1.mp4", 5);
        SelectRecFileActivity activity = open("myrec");

        shadowOf(fileDialog(activity, 1)).clickOnItem(0);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(".activity.PlayNowActivity", play.getComponent().getShortClassName());
        assertEquals(file.getPath(), play.getStringExtra("PLAY_EXTRA_FILE_PATH"));
        assertEquals("(unplayable) - 5byte", play.getStringExtra("PLAY_EXTRA_FILE_SIZE"));
        assertEquals("Voice memo", play.getStringExtra("PLAY_EXTRA_PHONE_NUMBER"));
        assertEquals("2024/01/02 10:00:00 ~", play.getStringExtra("PLAY_EXTRA_RECORD_DATE"));
        assertEquals("44.1kHz / Mono / Microphone", play.getStringExtra("PLAY_EXTRA_AUDIO_EXTRA"));
        assertEquals("(no memo)", play.getStringExtra("PLAY_EXTRA_MEMO"));
    }

    /**
     * Fills the latest edit dialog with a category index and memo text, confirms it, and lets the
     * main looper run. It returns the dialog it used.
     */
    private static AlertDialog editMemo(SelectRecFileActivity activity, int category, String text) {
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) edit.findViewById(R.id.spnCategory_dlgEditMemo)).setSelection(category);
        ((EditText) edit.findViewById(R.id.edtMemo_dlgEditMemo)).setText(text);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return edit;
    }

    /**
     * The edit dialog preselects the stored category ("New"). Spinner index 2 saves "Work", and
     * the list row refreshes to show the new memo.
     */
    @Test
    public void editMemoSavesCategoryAndMemoAndRefusesLongOrXmlText() throws Exception {
        File file = recording("myrec", "20240102-100000_memo_44_1_1.mp4", 5);
        memo.edit().putString(file.getName() + "_Category", "New").commit();
        SelectRecFileActivity activity = open("myrec");
        shadowOf(fileDialog(activity, 1)).clickOnItem(1);
        Spinner categories = (Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spnCategory_dlgEditMemo);
        assertEquals("New", categories.getSelectedItem());

        editMemo(activity, 2, "hello");
        waitForList(activity);
        assertEquals("Work", memo.getString(file.getName() + "_Category", null));
        assertEquals("hello", memo.getString(file.getName() + "_Memo", null));
        assertTrue(rows(list(activity)).get(1).endsWith("| [Work]hello |"));

        // Fifty-one characters, one over the limit of 50 named in the expected toast.
        String fiftyOne = "123456789012345678901234567890123456789012345678901";
        String[][] refusals = {
            { fiftyOne, "A memo can hold up to 50 characters." },
            { "a<b", "The characters < > & cannot be used." },
            { "a&b", "The characters < > & cannot be used." } };
        // Each refused save shows its toast and leaves both keys as they were. The category stays
        // "Work" even though index 3 was chosen, so a refusal saves neither field.
        for (String[] refused : refusals) {
            click(list(activity), 1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            editMemo(activity, 3, refused[0]);
            assertEquals(refused[1], ShadowToast.getTextOfLatestToast());
            assertEquals("hello", memo.getString(file.getName() + "_Memo", null));
        }
        assertEquals("Work", memo.getString(file.getName() + "_Category", null));
    }

    /**
     * Row 2 is the older 10:00 file, because files are listed newest first after the back row.
     */
    @Test
    public void deleteAsksThenRemovesTheFileAndItsMemoOrSaysItIsGone() throws Exception {
        File file = recording("myrec", "20240102-100000_memo_44_1_1.mp4", 5);
        File other = recording("myrec", "20240102-110000_memo_44_1_1.mp4", 5);
        memo.edit().putString(file.getName() + "_Category", "Work")
                .putString(file.getName() + "_Memo", "hello").commit();
        SelectRecFileActivity activity = open("myrec");

        // Item 2 of the file dialog asks for confirmation before deleting anything.
        shadowOf(fileDialog(activity, 2)).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this recording and its memo?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(activity);
        assertFalse(file.exists());
        assertTrue(other.exists());
        assertFalse(memo.contains(file.getName() + "_Category"));
        assertFalse(memo.contains(file.getName() + "_Memo"));
        // After the delete only the back row and the other file remain. Its memo keys are gone and
        // the other file is untouched.
        assertEquals(2, list(activity).getCount());

        click(list(activity), 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The file is removed behind the dialog's back, so confirming now must report it missing
        // instead of deleting.
        other.delete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(other.getPath() + " does not exist.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Three files on three days, two of them in category "Work"; only one memo contains "meeting".
     */
    @Test
    public void searchFiltersByCategoryMemoAndNumberPerTabAndClearRemovesIt() throws Exception {
        File work = recording("myrec", "20240102-100000_memo_44_1_1.mp4", 5);
        File shopping = recording("myrec", "20240103-100000_memo_44_1_1.mp4", 5);
        recording("myrec", "20240104-100000_memo_44_1_1.mp4", 5);
        memo.edit().putString(work.getName() + "_Category", "Work").putString(work.getName() + "_Memo", "meeting notes")
                .putString(shopping.getName() + "_Category", "Work").putString(shopping.getName() + "_Memo", "shopping")
                .commit();
        SelectRecFileActivity activity = open("myrec");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // Spinner index 2 is "Work". Category and memo must both match, so only the 01/02 file
        // passes.
        activity.onOptionsItemSelected(menu.findItem(4));
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) search.findViewById(R.id.spnCategory_dlgSearch)).setSelection(2);
        ((EditText) search.findViewById(R.id.edtMemo_dlgSearch)).setText("meeting");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForList(activity);

        // While a search is active, a summary row leads the day list and is followed by the
        // matching days only.
        assertEquals(Arrays.asList("Searching | Category: Work | Memo: meeting | Number:  |",
                "2024/01/02 | (Tue) / 1 files |"), rows(list(activity)));
        click(list(activity), 0);
        waitForList(activity);
        assertEquals(2, list(activity).getCount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The search is kept per tab: the "myrec" keys are written and the "outgoing" ones are
        // not.
        assertEquals("meeting", prefs.getString("SearchValue_myrec_Memo", null));
        assertFalse(prefs.contains("SearchValue_outgoing_Memo"));

        // Reopening search restores the saved values. The neutral button clears them, so all three
        // days come back and the key is removed.
        activity.onOptionsItemSelected(menu.findItem(4));
        search = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Work", ((Spinner) search.findViewById(R.id.spnCategory_dlgSearch)).getSelectedItem());
        assertEquals("meeting", ((EditText) search.findViewById(R.id.edtMemo_dlgSearch)).getText().toString());
        search.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForList(activity);
        assertEquals(3, list(activity).getCount());
        assertFalse(prefs.contains("SearchValue_myrec_Memo"));
    }

    /** Answers the contacts query with the query's own selection, from an SQLite table. */
    public static class Contacts extends ContentProvider {
        /**
         * An in-memory database holding a single phone row, created in onCreate.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts only as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phones (display_name TEXT, data1 TEXT)");
            db.execSQL("INSERT INTO phones VALUES ('Alice', '(012) 34-56')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Hands the caller's selection and arguments straight to SQLite, so whether a number
            // matches depends entirely on the query the activity builds.
            return db.query("phones", projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Call tabs put the contact name before the number and append the tab's direction.
     */
    @Test
    public void callTabsShowTheContactNameBeforeTheNumberAndSearchFindsIt() throws Exception {
        // Registers the stub as the contacts authority, so name lookups in this test hit its
        // single row.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The number 0123456 is looked up against the stored "(012) 34-56" and gets the name
        // Alice. 0999 matches nothing and shows the bare number.
        recording("incoming", "20240102-100000_0123456_44_1_4.mp4", 5);
        recording("incoming", "20240102-110000_0999_44.mp4", 5);
        SelectRecFileActivity activity = open("incoming");

        click(list(activity), 0);
        waitForList(activity);
        assertEquals(Arrays.asList("◀ Back |",
                "2024/01/02 11:00:00 ~ | 20240102-110000_0999_44.mp4 | (unplayable) - 5byte | 44.1kHz"
                        + " | 0999 (incoming) | (no memo) |",
                "2024/01/02 10:00:00 ~ | 20240102-100000_0123456_44_1_4.mp4 | (unplayable) - 5byte"
                        + " | 44.1kHz / Mono / Voice call | Alice / 0123456 (incoming) | (no memo) |"),
                rows(list(activity)));

        // Writing the search key directly and then clicking Back is enough for the list to apply
        // it, showing that the search is read from preferences on reload. Matching on "Alice"
        // finds the file by its contact name.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("SearchValue_incoming_PhoneNumber", "Alice").commit();
        click(list(activity), 0);
        waitForList(activity);
        assertEquals(Arrays.asList("Searching | Category:  | Memo:  | Number: Alice |",
                "2024/01/02 | (Tue) / 1 files |"), rows(list(activity)));
    }
}
