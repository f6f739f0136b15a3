/*
 * Starts the app under Robolectric as a device launch would and reports its first screen. main
 * passes the screenshot path through the vrecorder.screenshot system property, runs only the
 * launch test with JUnitCore and exits with 0 on success, 1 otherwise. launch builds the launcher
 * activity and opens the activities it started, in their start order. It then opens the current
 * tab's activity, waits for its list, prints its texts and draws it.
 */
package kz.talrolor.vrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.LinkedList;

import kz.talrolor.vrecorder.activity.MainTabActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The start: runs the app in Robolectric, its host here, the way the launcher intent starts it,
 * with external storage mounted. Robolectric's TabHost records the tab specs but opens no tab,
 * so this does the host's part: it opens the current tab's activity from the tab's own intent,
 * and the activities that MainTabActivity started. It prints the tab labels, the started
 * activities and the visible texts of the opened tab screen, and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String[] TAB_TAGS = { "myrec", "outgoing", "incoming", "recordnow" };

    public static void main(String[] args) {
        // JUnit builds the test instance itself and passes it no arguments, so the system property
        // is how the path reaches launch.
        System.setProperty("vrecorder.screenshot", args.length > 0 ? args[0] : "screenshot.png");
        Result result = new JUnitCore().run(Request.method(AppStart.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Set before any activity is built: without mounted storage the main screen toasts and
        // finishes with no tabs, as MainTabActivityTest checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // The resolved package and class go on the intent, so it names the same component that a
        // launcher's intent would.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() runs create through resume and visible, so the tabs exist and any first-start
        // activities are already queued when it returns.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, launcher).setup().get();

        ShadowTabHost tabs = shadowOf(main.getTabHost());
        System.out.println("Tabs:");
        for (String tag : TAB_TAGS) {
            System.out.println("  " + tag + ": " + shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel());
        }

        // Robolectric hands the started intents back newest first.
        LinkedList<Intent> started = new LinkedList<>();
        // addFirst undoes the newest-first order: if settings and then the guide were started, the
        // loop gets the guide first and the list ends as settings, guide.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.addFirst(next);
        }
        System.out.println("Started by " + main.getLocalClassName() + ":");
        for (Intent intent : started) {
            System.out.println("  " + intent.getComponent().getShortClassName());
            open(intent);
        }

        TabHost.TabSpec current = tabs.getCurrentTabSpec();
        Intent tabIntent = shadowOf(current).getContentAsIntent();
        System.out.println("Opened tab " + current.getTag() + ": "
                + tabIntent.getComponent().getShortClassName());
        Activity screen = open(tabIntent);
        waitForList(screen);

        View root = screen.getWindow().getDecorView();
        System.out.println("Visible texts:");
        printTexts(root);
        saveScreenshot(root, System.getProperty("vrecorder.screenshot"));
    }

    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The list tabs load on a background thread that posts back and then hides the loading text. */
    private static void waitForList(Activity screen) throws InterruptedException {
        View loading = screen.findViewById(R.id.txtNowLoading_selFile);
        // Ends when the loading text is gone or the screen has none. Otherwise it gives up quietly
        // after 500 rounds of 10 ms, about five seconds. The sleep lets the background thread
        // work, and idle runs what it posted.
        for (int i = 0; loading != null && i < 500 && loading.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last pass runs what was posted after the loading text was hidden.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // A hidden view is skipped with all its children, so only what shows on screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void saveScreenshot(View root, String path) throws Exception {
        // The size comes from setup's layout pass; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
