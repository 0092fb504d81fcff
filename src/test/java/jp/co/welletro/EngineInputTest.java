/*
 * Robolectric tests that drive a launched MainActivity with touches, key presses and lifecycle
 * calls, then check the calls logged under the "WelletroEngine" tag. The helpers build
 * multi-pointer touch events, send a key down and up, and filter the engine log by prefix.
 * startedGame clears the log after the engine starts, so each test sees only the calls it causes.
 * The back-key flags are set through static calls on ALActivity, so resetBackFlags returns them to
 * back disabled with confirm on after every test. The back test expects a confirm dialog: Cancel
 * must put back the decor view's full-screen flags, and OK must finish the activity.
 */
package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowInstrumentation;

import com.tw.miviza.games.oshirore.MainActivity;
import com.tw.miviza.games.oshirore.TestHost;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineInputTest {
    @After
    public void resetBackFlags() {
        ALActivity.SetEnableBackButton(false);
        ALActivity.UseBackConfirm(true);
    }

    /**
     * Clearing the log after startEngine drops the start-up calls, so engine() lists only what the
     * test itself triggers.
     */
    private static MainActivity startedGame() {
        MainActivity activity = TestHost.launch(MainActivity.class);
        TestHost.startEngine();
        ShadowLog.clear();
        return activity;
    }

    /** Pointers with the ids 4, 5, ... at the x, y pairs. */
    private static MotionEvent touch(int action, float... xy) {
        // n is the pointer count. An odd trailing value has no partner and is dropped by the
        // integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids start at 4 rather than 0, so the expected "ALSetTouch 4 ..." shows that the
            // engine gets the pointer id, not the pointer index.
            properties[i].id = 4 + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Both times, the meta and button state, the device id, the edge flags and the flags are
        // 0, and both precisions are 1. The touchscreen source marks the event as a touch.
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static boolean press(Activity activity, int keyCode) {
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // &= keeps true only when both the down and the up are consumed. The up is dispatched even
        // if the down was not, because & does not short-circuit.
        consumed &= activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestHost.idle();
        return consumed;
    }

    private static List<String> engine(String prefix) {
        return TestHost.log("WelletroEngine").stream().filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    /** A two-finger touch, a pad key, menu and back reach the engine. */
    @Test
    public void touchesAndKeysReachTheEngine() {
        MainActivity activity = startedGame();
        // The pointer index sits above ACTION_POINTER_INDEX_SHIFT, so OR-ing this in makes
        // POINTER_DOWN and POINTER_UP refer to index 1, the second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 30, 40));
        // DOWN gives pointer 4 pressed. POINTER_DOWN resends both present pointers, 4 and 5,
        // pressed. POINTER_UP of index 1 is expected to report both pointers released, with
        // pointer 4 at its moved position 11, 21.
        assertEquals(Arrays.asList("ALSetTouch 4 10.0 20.0 true", "ALSetTouch 4 10.0 20.0 true", "ALSetTouch 5 30.0 40.0 true",
                "ALSetTouch 4 11.0 21.0 false", "ALSetTouch 5 30.0 40.0 false"), engine("ALSetTouch "));

        // Only the pad key's result is checked for consumption. Menu and back are pressed only for
        // what they log.
        assertTrue(press(activity, KeyEvent.KEYCODE_BUTTON_A));
        press(activity, KeyEvent.KEYCODE_MENU);
        press(activity, KeyEvent.KEYCODE_BACK);
        // Pad key A is expected as a press and a release of 0x10. The "ALSetPad 0x" prefix keeps
        // only the pad calls.
        assertEquals(Arrays.asList("ALSetPad 0x10 true", "ALSetPad 0x10 false"), engine("ALSetPad 0x"));
        // Menu is expected as button 1 and back as button 2, each as a press then a release, in
        // key order.
        assertEquals(Arrays.asList("ALSetButton 1 true", "ALSetButton 1 false", "ALSetButton 2 true", "ALSetButton 2 false"),
                engine("ALSetButton "));
    }

    /** A pause held a second, then resume, reach the one engine thread once each. */
    @Test
    public void pauseAndResumeReachTheEngineOnce() {
        MainActivity activity = startedGame();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        // A pause is expected to reach the engine as both ALOnDestroy and ALOnSoundPause.
        TestHost.waitFor("the engine's pause", () -> engine("ALOn").containsAll(Arrays.asList("ALOnDestroy", "ALOnSoundPause")));
        TestHost.sleep(1000);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        // The restart counts as done once sound resumes and an "ALProcess false" frame has been
        // logged.
        TestHost.waitFor("the engine's restart", () -> engine("ALOn").contains("ALOnSoundResume") && engine("ALProcess").contains("ALProcess false"));
        List<String> calls = engine("ALOn");
        // Each of the four calls must appear exactly once, so a pause or a resume delivered twice
        // fails here.
        for (String call : Arrays.asList("ALOnDestroy", "ALOnSoundPause", "ALOnRestart", "ALOnSoundResume")) {
            assertEquals(call, 1, Collections.frequency(calls, call));
        }
    }

    /** Back does nothing until enabled; then it asks first: Cancel keeps the game full screen, OK finishes. */
    @Test
    public void backKeyAsksBeforeExitOnlyWhenEnabled() {
        MainActivity activity = TestHost.launch(MainActivity.class);
        press(activity, KeyEvent.KEYCODE_BACK);
        // While back is disabled, no dialog appears and the activity keeps running.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());

        ALActivity.SetEnableBackButton(true);
        ALActivity.UseBackConfirm(true);
        press(activity, KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View decor = activity.getWindow().getDecorView();
        int fullScreen = decor.getSystemUiVisibility();
        assertNotEquals(0, fullScreen);
        // The full-screen flags are recorded, checked to be non-zero, then cleared. The later
        // equality check therefore proves that Cancel itself set them again.
        decor.setSystemUiVisibility(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertEquals(fullScreen, decor.getSystemUiVisibility());
        assertFalse(activity.isFinishing());

        press(activity, KeyEvent.KEYCODE_BACK);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A second back press must build a new dialog, not reshow the first one.
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(activity.isFinishing());
    }
}
