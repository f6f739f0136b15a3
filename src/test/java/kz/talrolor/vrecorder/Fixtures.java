/*
 * Shared helpers for the Robolectric tests: files under the external storage root, stored default
 * settings, list screens opened and polled until loaded, list rows read back through their
 * adapter, and a plug-in made visible to the package manager.
 */
package kz.talrolor.vrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kz.talrolor.vrecorder.activity.SelectRecFileActivity;

import org.robolectric.Robolectric;

/** What the tests share: storage, recordings, stored settings, list rows and the plug-in. */
final class Fixtures {
    private Fixtures() {
    }

    static File storage(String path) {
        // Paths are relative to the external storage root, the same root that the app's voice
        // folders sit under.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static File write(File file, int bytes) throws Exception {
        // Parent folders are made first; an existing file is overwritten with the given number of
        // zero bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    static File write(File file, String text) throws Exception {
        // Writing zero bytes first makes the parent folders; Files.write then replaces the content
        // with the text in UTF-8.
        write(file, 0);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static File recording(String tab, String name, int bytes) throws Exception {
        // For example recording("myrec", "a.mp4", 1536) gives a 1536-byte file at
        // KZapp/vrecorder/voice/myrec/a.mp4 under the storage root.
        return write(storage("KZapp/vrecorder/voice/" + tab + "/" + name), bytes);
    }

    /** The settings that the settings screen stores on its first opening, and the version. */
    static void storeSettings(Context context) {
        // commit writes at once, so the next screen or service reads these values; without them
        // the phone service refuses to record.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SamplingRate", "44100").putString("AudioChannels", "1")
                .putString("AplVersion", "1.0").commit();
    }

    /** Opens a list tab as MainTabActivity's tab intent does and waits for its list. */
    static SelectRecFileActivity openTab(Context context, String tab) throws InterruptedException {
        Intent intent = new Intent(context, SelectRecFileActivity.class).putExtra("TAB_NOW", tab);
        return waitForList(Robolectric.buildActivity(SelectRecFileActivity.class, intent).setup().get());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list tab loads on a background thread that posts back and then hides its loading text. */
    static <T extends Activity> T waitForList(T activity) throws InterruptedException {
        View loading = activity.findViewById(R.id.txtNowLoading_selFile);
        // Idles before each check, so a posted hide is seen. After 1000 rounds of 5 ms, about five
        // seconds, it fails the test. The activity must contain the loading text view.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (loading.getVisibility() == View.GONE) {
                return activity;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the list did not load");
    }

    /** The visible texts of each row, as the list's adapter draws them. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convert view makes the adapter build a fresh row each time. Texts are joined
            // with " | " and trimmed, so a row showing a and b reads "a | b |".
            texts(adapter.getView(i, null, list), row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses count as texts; an empty text still adds its
        // separator.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void click(ListView list, int position) {
        // The clicked view is a fresh row from the adapter, and the id is the adapter's id for
        // that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
    }

    /** Installs the paid plug-in as the purchase check looks for it: a launcher activity and its prefs file. */
    static void installPlugin(Context context) throws Exception {
        ComponentName launcher = new ComponentName("kz.talrolor.vrecorder_plus", "kz.talrolor.vrecorder_plus.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // The parent of the app's data folder holds each package's data folder, so this one-byte
        // file lands in the plug-in package's shared_prefs.
        write(new File(context.getFilesDir().getParentFile().getParent(),
                "kz.talrolor.vrecorder_plus/shared_prefs/plug_in_baby_by_muse.xml"), 1);
    }
}
