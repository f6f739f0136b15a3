/*
 * Home-screen widget provider whose update handler wires each placed widget's record button to
 * open the main tab activity with a tab extra of 3. A logger is created per update and closed in
 * the finally block, whether or not the view setup fails.
 */
package kz.talrolor.vrecorder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.activity.MainTabActivity;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

public class RecordNowWidget extends AppWidgetProvider {
    private final String CLASS_NAME = "RecordNowWidget";

    public RecordNowWidget() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIDs) {
        super.onUpdate(context, appWidgetManager, widgetIDs);
        /** Set up logger */
        Common common = new Common(context.getApplicationContext());
        Logger logger = new Logger(common);
        logger.infoLog(CLASS_NAME, "onUpdate", "");
        /** Prepare widget for rendering */
        try {
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_recordnow);
            Intent recordIntent = new Intent(context.getApplicationContext(), MainTabActivity.class);
            recordIntent.putExtra(Common.MAIN_EXTRA_CURRENT_TAB, 3);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent,
            // whose extras are replaced on each update.
            PendingIntent recordPendingIntent = PendingIntent.getActivity(context, 0, recordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetView.setOnClickPendingIntent(R.id.btnRecordStart_widget, recordPendingIntent);
            // One call applies the same view to all given widget ids.
            appWidgetManager.updateAppWidget(widgetIDs, widgetView);
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the update broadcast does not crash.
            logger.errLog(e, CLASS_NAME, "onUpdate");
        } finally {
            logger.close();
        }
    }
}
