/*
 * Shows each game dialog fragment on a bare activity, clicks a button of the dialog on screen
 * through show, and checks what the click left behind: the review preference, the started intent
 * and whether the activity is finishing. show waits for queued main-thread work after showing and
 * after clicking, so the dialog and the effects of the click are in place before each check.
 */
package com.galratix.games.oshirore.gpcommon.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.galratix.games.oshirore.gpcommon.PreferenceDataManager;
import com.tw.miviza.games.oshirore.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * A plain activity is enough: the fragments need only its fragment manager, and Robolectric
     * records the intents it starts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Rating stores review 1 and opens this app's store page; later only dismisses. */
    @Test
    public void reviewDialogRatesOrWaits() {
        // Starts from review 0; the later button must then leave no review key in the preference
        // file and start nothing.
        PreferenceDataManager.getInstance().setReview(0);
        AlertDialog later = show(ReviewDialogFragment.newInstance("Enjoying it?"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(later.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.getSharedPreferences("preference_data", Context.MODE_PRIVATE).contains("review"));

        AlertDialog rate = show(ReviewDialogFragment.newInstance("Enjoying it?"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(rate.isShowing());
        // Rating writes review 1 and starts a view intent on this app's store page.
        assertEquals(1, activity.getSharedPreferences("preference_data", Context.MODE_PRIVATE).getInt("review", 0));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
    }

    /** The permission dialog names the permission; its button finishes and opens this app's settings. */
    @Test
    public void permissionDialogOpensAppSettings() {
        String permission = "android.permission.CAMERA";
        DialogFragment fragment = RuntimePermissionDialogFragment.newInstance(permission);
        fragment.show(activity.getFragmentManager(), "permission");
        // Lets the fragment transaction run and the dialog get created before it is looked up.
        TestHost.idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(permission));
        // null: the permission dialog is already showing, so show only clicks its button.
        show(null, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The settings intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Shows the fragment (if any) on the activity and clicks a button of the dialog on screen. */
    private AlertDialog show(DialogFragment fragment, int button) {
        if (fragment != null) {
            fragment.show(activity.getFragmentManager(), "dialog");
            TestHost.idle();
        }
        // The latest dialog created is the one just shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs the click's queued work so the dismissal, the stored preference and the started
        // intent are visible.
        TestHost.idle();
        return dialog;
    }
}
