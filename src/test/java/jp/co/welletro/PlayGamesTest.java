package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import org.robolectric.shadows.ShadowInstrumentation;

import com.tw.miviza.games.oshirore.MainActivity;
import com.tw.miviza.games.oshirore.R;
import com.tw.miviza.games.oshirore.TestHost;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /** The login flags are static: each test starts signed out. */
    @After
    public void loggedOff() {
        ALGoogleActivity._IsGooglePlayLogin = false;
        ALGoogleActivity._IsGooglePlayStart = false;
    }

    private static MainActivity signedIn() {
        MainActivity activity = TestHost.launch(MainActivity.class);
        ShadowLog.clear();
        activity.LoginGooglePlayGameService();
        TestHost.idle();
        assertEquals(Arrays.asList("signed in"), TestHost.log("GameHelper"));
        assertTrue(TestHost.log("WelletroEngine").contains("ALSetLoginState true"));
        return activity;
    }

    /** Signed in, an achievement by a known name and a score reach Play Games by their ids; an unknown name does not; a later activity signs in again. */
    @Test
    public void achievementsAndScoresReachPlayGames() {
        MainActivity activity = signedIn();
        ALGoogleActivity.AddAchievement("achievement_first_clear", 2.7f);
        ALGoogleActivity.AddAchievement("no_such_achievement", 1f);
        ALGoogleActivity.SetLeaderboardScore("leaderboard_high_score", 1200);
        assertEquals(Arrays.asList("signed in",
                "incrementAchievement " + activity.getString(R.string.achievement_first_clear) + " 2",
                "submitScore " + activity.getString(R.string.leaderboard_high_score) + " 1200"), TestHost.log("GameHelper"));
        TestHost.launch(MainActivity.class); // a new activity of the signed-in session
        assertTrue(ALGoogleActivity.IsEnableGooglePlayGameService());
    }

    /** Either sign-out result turns auto login off and tells the engine it is signed out. */
    @Test
    public void signOutResultsTurnAutoLoginOff() {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        TestHost.launch(MainActivity.class).onActivityResult(10003, 10001, null); // before any login
        for (int request : new int[] {10003, 10004}) {
            loggedOff();
            MainActivity activity = signedIn();
            activity.onActivityResult(request, 10001, null);
            assertEquals(1, Collections.frequency(TestHost.log("WelletroEngine"), "ALSetLoginState false"));
            instrumentation.callActivityOnStop(activity);
            instrumentation.callActivityOnStart(activity);
            assertFalse(ALGoogleActivity.IsEnableGooglePlayGameService());
        }
    }
}
