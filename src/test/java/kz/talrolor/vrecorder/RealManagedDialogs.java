package kz.talrolor.vrecorder;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity shadow prepares a managed dialog before creating its views, and only on
 * its first showing; Android creates the dialog, then prepares it on every showing. The list tab
 * fills its memo and search dialogs in onPrepareDialog, so its tests run Android's own showDialog.
 */
@Implements(Activity.class)
public class RealManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        // Both overloads go through the Bundle form so that every call reaches Android's code.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // @Direct calls Activity's own method, not this shadow, so the call does not loop back
        // here.
        return reflector(AndroidActivity.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface AndroidActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
