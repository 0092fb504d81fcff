/*
 * Stand-in for GameHelper, the Google Play Games sign-in wrapper: a sign-in service that is not
 * part of this project. It keeps the signed-in state and reports, under the log tag "GameHelper",
 * the achievements, scores and screens the real service would get.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private static final String TAG = "GameHelper";
	public boolean mSetupDone = false;
	private GameHelperListener listener;
	private boolean signedIn = false;
	private boolean autoLogin = true;

	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void enableDebugLog(boolean enabled) {
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
		mSetupDone = true;
	}

	/** Signs in and tells the listener, unless auto-login was turned off. */
	public void onStart(Activity activity) {
		if (autoLogin) {
			signedIn = true;
			Log.d(TAG, "signed in");
			listener.onSignInSucceeded();
		}
	}

	public void onStop() {
		signedIn = false;
		Log.d(TAG, "signed out");
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public void incrementAchievement(String id, int steps) {
		Log.d(TAG, "incrementAchievement " + id + " " + steps);
	}

	public void unlockAchievement(String id) {
		Log.d(TAG, "unlockAchievement " + id);
	}

	public void submitScore(String id, long score) {
		Log.d(TAG, "submitScore " + id + " " + score);
	}

	/** The screens open only for a signed-in player. */
	public boolean openAllLeaderboardsUI() {
		Log.d(TAG, "openAllLeaderboardsUI " + signedIn);
		return signedIn;
	}

	public boolean openAchievementUI() {
		Log.d(TAG, "openAchievementUI " + signedIn);
		return signedIn;
	}

	public void reconnectClient() {
		onStart(null);
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + responseCode);
	}

	public void setAutoLoginStatus(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
}
