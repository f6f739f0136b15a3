/*
 * Checks the features unlocked by the plug-in: the backup and restore screen, the custom category
 * screen, and hidden ads. Each test runs Robolectric activities against files under external
 * storage and the "memo" SharedPreferences. Most tests first call installPlugin, then seed files
 * or memos, build a screen, and drive it through clicks, menus and dialogs. They read back the
 * written XML, the toast texts and the list rows. Without the plug-in, both screens are expected
 * to close at once with a toast.
 */
package kz.talrolor.vrecorder;

import static kz.talrolor.vrecorder.Fixtures.click;
import static kz.talrolor.vrecorder.Fixtures.idle;
import static kz.talrolor.vrecorder.Fixtures.installPlugin;
import static kz.talrolor.vrecorder.Fixtures.openTab;
import static kz.talrolor.vrecorder.Fixtures.recording;
import static kz.talrolor.vrecorder.Fixtures.storage;
import static kz.talrolor.vrecorder.Fixtures.waitForList;
import static kz.talrolor.vrecorder.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kz.talrolor.vrecorder.activity.BackupRestoreActivity;
import kz.talrolor.vrecorder.activity.CustomCategorySettingsActivity;
import kz.talrolor.vrecorder.activity.RecordNowActivity;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class)
public class PluginScreensTest {
    /**
     * Seeds three category slots with ids 1 to 3; slot 2 has colour 0 and no name. The exact
     * string is compared again after a refused save, to prove the file was left byte for byte as
     * written.
     */
    private static final String CATEGORIES =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n\n"
            + "<item color=\"2\" id=\"1\">Work</item>\n<item color=\"0\" id=\"2\"></item>\n"
            + "<item color=\"7\" id=\"3\">Home</item>\n\n</root>\n";

    private Application app;
    private SharedPreferences memo;

    @Before
    public void setUp() {
        // Marks external storage as mounted before each test, so that screens which read or write
        // under it go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        memo = app.getSharedPreferences("memo", 0);
    }

    private static File backups() {
        return storage("KZapp/vrecorder/plugin/backup");
    }

    private static File categories() {
        return storage("KZapp/vrecorder/plugin/category/custom_category.xml");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void withoutThePluginBothScreensRefuseAndTheAdButtonShows() throws Exception {
        // Both plug-in screens are checked the same way: built and set up with no plug-in, each
        // must already be finishing and must have shown the same toast.
        for (Class<? extends Activity> screen : new Class[] { BackupRestoreActivity.class,
                CustomCategorySettingsActivity.class }) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals("This screen needs the plug-in.", ShadowToast.getTextOfLatestToast());
        }
        // The ad button on the list tab shows only when the plug-in is absent; the next test
        // expects it to be GONE once the plug-in is installed.
        Activity list = openTab(app, "myrec");
        assertEquals(View.VISIBLE, list.findViewById(R.id.Btn_Default_Koukoku_selectfile).getVisibility());
    }

    @Test
    public void withThePluginTheAdsAreOffAndTheMenusOpenItsScreens() throws Exception {
        installPlugin(app);
        SelectRecFileActivity list = openTab(app, "myrec");
        assertEquals(View.GONE, list.findViewById(R.id.Btn_Default_Koukoku_selectfile).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.Lyt_ADG_Koukoku_selectfile).getVisibility());
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        // Menu item ids 1 and 2 on the list tab open the backup screen and the category screen, in
        // that order.
        list.onOptionsItemSelected(menu.findItem(1));
        assertEquals(BackupRestoreActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(menu.findItem(2));
        assertEquals(CustomCategorySettingsActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        RecordNowActivity record = Robolectric.buildActivity(RecordNowActivity.class).setup().get();
        assertEquals(View.GONE, record.findViewById(R.id.Btn_Default_Koukoku_record).getVisibility());
        menu = new RoboMenu(record);
        record.onCreateOptionsMenu(menu);
        // With the plug-in present, item 1 on the record screen only shows a toast; RecordNowTest
        // shows that without the plug-in the same item opens a store dialog.
        record.onOptionsItemSelected(menu.findItem(1));
        assertEquals("Ads are already off.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupWritesEveryMemoAndListsBackupsNewestFirst() throws Exception {
        installPlugin(app);
        // An older backup is seeded so that the list order can be checked after the new backup is
        // written.
        write(new File(backups(), "backup_20200101-000000.xml"), 10);
        memo.edit().putString("a.mp4_Category", "Work").putString("a.mp4_Memo", "hello").commit();
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnBackup_BkupRestore).performClick();
        // Files.list gives no guaranteed order, so the new file is picked as whichever of the two
        // names is not the seeded one.
        String[] names = backups().list();
        assertEquals(2, names.length);
        File backup = new File(backups(), names[0].equals("backup_20200101-000000.xml") ? names[1] : names[0]);
        assertTrue(backup.getName(), backup.getName().matches("backup_\\d{8}-\\d{6}\\.xml"));
        String xml = read(backup);
        // The backup begins with the same XML header and root element that the restore test feeds
        // back in, with one item element per memo key.
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n"));
        assertTrue(xml, xml.contains("<item name=\"a.mp4_Category\">Work</item>\n"));
        assertTrue(xml, xml.contains("<item name=\"a.mp4_Memo\">hello</item>\n"));
        assertEquals("Backed up to /KZapp/vrecorder/plugin/backup/" + backup.getName(),
                ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) activity.findViewById(R.id.listImportFiles_BkupRestore);
        // Each row's text has " |" removed before comparing. The new backup, whose name holds
        // today's timestamp, must come before the 2020 one, so newer names come first.
        assertEquals(backup.getName(), Fixtures.rows(list).get(0).replace(" |", ""));
        assertEquals("backup_20200101-000000.xml", Fixtures.rows(list).get(1).replace(" |", ""));
    }

    @Test
    public void aMemoWithXmlCharactersStopsTheBackup() throws Exception {
        installPlugin(app);
        // A memo containing "<" is refused rather than escaped, so no backup file may appear.
        memo.edit().putString("a.mp4_Memo", "1 < 2").commit();
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();

        activity.findViewById(R.id.btnBackup_BkupRestore).performClick();
        assertEquals("a.mp4_Memo\nThe characters < > & cannot be used.", ShadowToast.getTextOfLatestToast());
        // This passes whether the backup directory was never created or is still empty.
        assertFalse(backups().exists() && backups().list().length > 0);
    }

    @Test
    public void restoreAsksThenReadsTheBackupIntoTheMemos() throws Exception {
        installPlugin(app);
        write(new File(backups(), "backup_20240101-000000.xml"),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n\n<item name=\"b.mp4_Category\">Idea</item>\n"
                        + "<item name=\"b.mp4_Memo\">restored</item>\n\n</root>\n");
        // This memo is not in the backup; it must survive the restore, which shows that restore
        // adds keys rather than clearing the store.
        memo.edit().putString("c.mp4_Memo", "kept").commit();
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();

        // Clicking the only listed backup asks for confirmation first; nothing is read until the
        // positive button is pressed.
        click((ListView) activity.findViewById(R.id.listImportFiles_BkupRestore), 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restore the memos from this backup?", shadowOf(ask).getMessage().toString());
        assertFalse(memo.contains("b.mp4_Memo"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper by the positive button before the memos are
        // checked.
        idle();

        assertEquals("Idea", memo.getString("b.mp4_Category", null));
        assertEquals("restored", memo.getString("b.mp4_Memo", null));
        assertEquals("kept", memo.getString("c.mp4_Memo", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customCategoriesAreLoadedRefusedOrSavedWhole() throws Exception {
        installPlugin(app);
        write(categories(), CATEGORIES);
        CustomCategorySettingsActivity activity =
                Robolectric.buildActivity(CustomCategorySettingsActivity.class).setup().get();

        EditText name1 = (EditText) activity.findViewById(R.id.edtCategoryName1_CustomCategory);
        EditText name3 = (EditText) activity.findViewById(R.id.edtCategoryName3_CustomCategory);
        Spinner color3 = (Spinner) activity.findViewById(R.id.spnCategoryColor3_CustomCategory);
        assertEquals("Work", name1.getText().toString());
        assertEquals("Home", name3.getText().toString());
        // The colour attribute is used as the spinner position, so color="2" selects item 2 and
        // color="7" selects item 7.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spnCategoryColor1_CustomCategory)).getSelectedItemPosition());
        assertEquals(7, color3.getSelectedItemPosition());
        // The colour spinner offers 8 choices, positions 0 to 7.
        assertEquals(8, color3.getCount());

        // An "&" in any name refuses the whole save: the toast names the offending text, the file
        // is unchanged and the screen stays open.
        name3.setText("Home & away");
        activity.findViewById(R.id.btnSave_CustomCategory).performClick();
        assertEquals("Home & away\nThe characters < > & cannot be used.", ShadowToast.getTextOfLatestToast());
        assertEquals(CATEGORIES, read(categories()));
        assertFalse(activity.isFinishing());

        name3.setText("Family");
        // Slot 3 gets colour 5, and slot 10, which the file never held, gets a name while its
        // colour stays at position 0.
        color3.setSelection(5);
        ((EditText) activity.findViewById(R.id.edtCategoryName10_CustomCategory)).setText("Last");
        activity.findViewById(R.id.btnSave_CustomCategory).performClick();
        String xml = read(categories());
        // The untouched slots 1 and 2 are written back as loaded, including the empty name in slot
        // 2.
        assertTrue(xml, xml.contains("<item color=\"2\" id=\"1\">Work</item>\n<item color=\"0\" id=\"2\"></item>\n"
                + "<item color=\"5\" id=\"3\">Family</item>\n"));
        assertTrue(xml, xml.contains("<item color=\"0\" id=\"10\">Last</item>\n"));
        // Splitting on "<item " gives one more piece than there are items, so 11 pieces means all
        // ten slots were written, empty ones included.
        assertEquals(10, xml.split("<item ").length - 1);
        assertEquals("Categories saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void categoriesThatCannotBeSavedKeepTheScreenOpenWithTheEdits() throws Exception {
        installPlugin(app);
        // The fixture write is pointed at the category directory's own path, and the save below is
        // expected to fail with the storage message.
        write(storage("KZapp/vrecorder/plugin/category"), 0);
        CustomCategorySettingsActivity activity =
                Robolectric.buildActivity(CustomCategorySettingsActivity.class).setup().get();
        EditText name1 = (EditText) activity.findViewById(R.id.edtCategoryName1_CustomCategory);
        name1.setText("Work");

        activity.findViewById(R.id.btnSave_CustomCategory).performClick();
        // On a failed save the screen stays open and keeps the typed name, so the user's edits are
        // not lost.
        assertEquals("External storage is not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("Work", name1.getText().toString());
    }

    @Test
    public void savedCategoriesComeFirstInTheMemoListAndColourTheirRows() throws Exception {
        installPlugin(app);
        write(categories(), CATEGORIES);
        File work = recording("myrec", "20240102-100000_memo_44_1_1.mp4", 5);
        File plain = recording("myrec", "20240102-110000_memo_44_1_1.mp4", 5);
        // The first recording gets the saved category "★Work", marked with a star; the second gets
        // "Idea", which is not in the category file.
        memo.edit().putString(work.getName() + "_Category", "★Work").putString(work.getName() + "_Memo", "hello")
                .putString(plain.getName() + "_Category", "Idea").commit();
        SelectRecFileActivity activity = openTab(app, "myrec");
        ListView list = (ListView) activity.findViewById(R.id.listRecordFiles);
        // Clicking row 0 opens the myrec folder; waitForList then waits until the file rows are
        // loaded.
        click(list, 0);
        waitForList(activity);

        // The recording from 11:00 is expected in row 1 and the one from 10:00 in row 2. The memo
        // text is shown as "[category]memo".
        TextView workMemo = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.memo_fileRow);
        assertEquals("[★Work]hello", workMemo.getText().toString());
        // The starred Work category was saved with colour 2, and its row is drawn in #FFFFA500.
        // The unsaved "Idea" category falls back to #FFCCCCCC.
        assertEquals(Color.parseColor("#FFFFA500"), workMemo.getCurrentTextColor());
        TextView plainMemo = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.memo_fileRow);
        assertEquals("[Idea]", plainMemo.getText().toString());
        assertEquals(Color.parseColor("#FFCCCCCC"), plainMemo.getCurrentTextColor());

        click(list, 2);
        // Item 1 of the row's dialog opens the memo editor, whose category spinner is read next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Spinner categories = (Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spnCategory_dlgEditMemo);
        // Saved categories with names come first, each marked with a star, in id order. Slot 2,
        // whose name is empty, adds no entry there, so position 2 is already the empty choice.
        assertEquals("★Work", categories.getItemAtPosition(0));
        assertEquals("★Home", categories.getItemAtPosition(1));
        assertEquals("", categories.getItemAtPosition(2));
        assertEquals(8, categories.getCount());
        // The editor preselects the recording's current category.
        assertEquals("★Work", categories.getSelectedItem());
    }
}
