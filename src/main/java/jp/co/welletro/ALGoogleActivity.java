/*
 * Abstract activity that links the native side to Google Play Games through one static GameHelper
 * shared by every instance. LoginGooglePlayGameService posts work to _Handler that creates and
 * sets up the helper, sets the login flag, tells the native side, and starts the helper. The
 * static achievement and leaderboard calls turn a name into an ID through the subclass's
 * getIDString, and act only while the service is enabled and the ID is not iderr. onStart and
 * onStop forward to the helper only after login, and _IsGooglePlayStart keeps those calls paired.
 * When an Open call fails, it retries by reconnecting and polling before it tries once more.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class ALGoogleActivity extends ALActivity
	implements GameHelper.GameHelperListener {
	private static final String TAG = "RC_AL";
	/**
	 * Only CLIENT_GAMES is used in this class, in getGameHelper.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_ALL = 15;

	protected static final boolean GPGS_USE = true;			//!< Google Play Game Service機能フラグ
	protected static final boolean GPGS_DEBUG = true;		//!< Google Play Game Service デバッグログ
	protected static final boolean GPGS_DEBUG_SCREEN = false;//!< Google Play Game Service 画面ログ

	/**
	 * Shared by all instances and created lazily in getGameHelper; onCreate sets it back to null
	 * so that the next helper is built with the newest activity.
	 */
	protected static GameHelper mHelper = null;
	/**
	 * The most recently created instance; the static methods call getIDString on it.
	 */
	public static ALGoogleActivity mActivity = null;

	/**
	 * Set by the login runnable and not cleared anywhere in this class, so once set, onStart keeps
	 * forwarding to the helper.
	 */
	static boolean _IsGooglePlayLogin = false;
	/**
	 * True while helper onStart has been called without a matching onStop; onStop checks it so
	 * that helper onStop does not run twice in a row.
	 */
	static boolean _IsGooglePlayStart = false;
	static String ObbPath = null;
	static String ObbFileName = null;
	static Boolean ObbMount = false;
	/**
	 * Sentinel that getIDString returns for a name with no ID; every service call is skipped when
	 * it comes back.
	 */
	protected final static String iderr = "error-id";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = null;
		mActivity = this;
	}


	protected static void GPGS_Log(String msg){
		Log.d("GooglePlayGameService:",msg);
	}

	/*
	 * Google Play Game Serviceにログインする.
	 */
	protected void LoginGooglePlayGameService(){
		final ALGoogleActivity activity = this;
		// The work runs later on _Handler, so the login flag and the helper are not yet set when
		// this method returns.
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				getGameHelper();

				// mSetupDone keeps setup to one call per helper instance.
				if(!mHelper.mSetupDone){
					mHelper.setup(activity);
				}
				_IsGooglePlayLogin = true;
				// The native side is told true here, before any sign-in result arrives; the state
				// is only set back to false in onActivityResult.
				ALSetLoginState(true);
				mHelper.onStart(activity);
				_IsGooglePlayStart = true;
			}
		});
	}
	/*
	 * アチーブメントを加算する.
	 * name	: アチーブメントの名前
	 * val	: 加算カウント(1未満の場合は何もしない)
	 */
	static void AddAchievement(String name,float val){
		if(IsEnableGooglePlayGameService())			//<! サービスが有効化でない場合はスキップ
		{
			GPGS_Log("AddAchievement");
			GPGS_Log("id"+name);
			GPGS_Log("val"+val);

			// getIDString must not return null, because equals is called on its result.
			String id = mActivity.getIDString(name);

			if(!id.equals(iderr))
			{
				// The float is truncated: val 2.7 increments by 2, and val 0.9 is skipped.
				if(val >= 1){
					GPGS_Log(id);
					mHelper.incrementAchievement(id, (int)val);
				}
			}
		}
	}
	/*
	 * 指定名のアチーブメントを解除する.
	 * name	: アチーブメントの名前
	 */
	static void ReportAchievement(String name,float val) {
		// val is only logged; unlocking ignores it.
		if(IsEnableGooglePlayGameService())			//<! サービスが有効化でない場合はスキップ
		{
			GPGS_Log("ReportAchievement");
			GPGS_Log("name"+name);
			GPGS_Log("val"+val);

			String id = mActivity.getIDString(name);

			if (!id.equals(iderr)) {
				GPGS_Log(id);
				mHelper.unlockAchievement(id);
			}
		}
	}
	/*
	 * ランクに対してスコアをセットする.
	 * name		:ランクの名前
	 * score	:スコア
	 */
	static void SetLeaderboardScore(String name,int score) {
		if(IsEnableGooglePlayGameService())			//<! サービスが有効化でない場合はスキップ
		{
			GPGS_Log("Set Score");
			GPGS_Log("id"+name);
			GPGS_Log("score"+score);

			String id = mActivity.getIDString(name);

			if (!id.equals(iderr)) {
				GPGS_Log(id);
				mHelper.submitScore(id, score);
			}
		}
	}
	/*
	 * ランキングを表示する.
	 */
	static void OpenLeaderboard(){
		if(IsEnableGooglePlayGameService())			//<! サービスが有効化でない場合はスキップ
		{
			GPGS_Log("Open Leader Board.");
			// When the UI cannot be opened, the code reconnects and waits for sign-in before
			// trying once more.
			if (!mHelper.openAllLeaderboardsUI())
			{
				try
				{
					// Kept false during the retry so that an onStop in the meantime does not call
					// helper onStop.
					_IsGooglePlayStart = false;
					int cnt = 0;
					// Each pass reconnects and then sleeps 3 s; it stops when the service is
					// enabled or after the check with cnt 11, which is at most 12 reconnects and
					// about 36 s, all blocking the calling thread.
					while(true)
					{
						mHelper.reconnectClient();
						try{
							Thread.sleep(3000);
						} catch(InterruptedException e){
						
						}
						if(IsEnableGooglePlayGameService()==true)
						{
							break;
						}
						if(cnt>10)
						{
							break;
						}
						cnt++;
					}
				}catch(Exception e){
				
				}
				_IsGooglePlayStart = true;
				// The result of this second attempt is not checked.
				mHelper.openAllLeaderboardsUI();
			}
		}
	}
	/*
	 * アチーブメントを表示する.
	 */
	static void OpenAchievements(){
		if(IsEnableGooglePlayGameService())			//<! サービスが有効化でない場合はスキップ
		{
			GPGS_Log("Open Achievement.");
			// Same reconnect and retry sequence as OpenLeaderboard, for the achievements UI.
			if (!mHelper.openAchievementUI())
			{
				try
				{
					_IsGooglePlayStart = false;
					int cnt = 0;
					while(true)
					{
						mHelper.reconnectClient();
						try{
							Thread.sleep(3000);
						} catch(InterruptedException e){
						
						}
						if(IsEnableGooglePlayGameService()==true)
						{
							break;
						}
						if(cnt>10)
						{
							break;
						}
						cnt++;
					}
				}catch(Exception e){
				
				}
				_IsGooglePlayStart = true;
				mHelper.openAchievementUI();
			}
		}
	}
	/*
	 * Google Play Game Serviceが有効な状態かを判定する.
	 */
	static public boolean IsEnableGooglePlayGameService(){
		GPGS_Log("Enable Google?");
		// Needs both the login flag and the helper's own signed-in state.
		return (_IsGooglePlayLogin && mHelper.isSignedIn());
	}
	/**
	 * Maps a game-side name to a service ID, or returns iderr when the name has none.
	 */
	public abstract String getIDString(String name);

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();


		// Forwards the lifecycle only after LoginGooglePlayGameService. Together with the onStop
		// guard, this keeps helper onStart/onStop calls paired. An activity created after the login
		// sets up its own helper first.
		if(_IsGooglePlayLogin){	//<! 既にログイン済み
			// getGameHelper builds a new helper when onCreate has reset it.
			if(!getGameHelper().mSetupDone){
				mHelper.setup(this);
			}
			mHelper.onStart(this);
			_IsGooglePlayStart = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(_IsGooglePlayLogin == true && _IsGooglePlayStart == true){	//<! ログイン済み
			mHelper.onStop();
			_IsGooglePlayStart = false;
		}
	}
	@Override
	protected void onActivityResult(int requestCode,
									int responseCode,
									Intent intent ) {
		super.onActivityResult(requestCode, responseCode, intent);
		GPGS_Log("---------------- onActivity Result");
		// Before login there is no helper to pass the result to.
		if (mHelper == null) {
			return;
		}
		mHelper.onActivityResult(requestCode, responseCode, intent);

		// For these request and response codes, auto login is turned off and the native side is
		// told that the user is signed out.
		if( (requestCode==10003) && (responseCode==10001) ){
			mHelper.setAutoLoginStatus(false);
			ALSetLoginState(false);
		}

		if( (requestCode==10004) && (responseCode==10001) ){
			mHelper.setAutoLoginStatus(false);
			ALSetLoginState(false);
		}
	}

	@Override
	public void onSignInFailed() {
		GPGS_Log("---------------- onSignInFailed");
		
	}
	@Override
	public void onSignInSucceeded() {
		GPGS_Log("---------------- onSignInSucceeded");
	}

	public GameHelper getGameHelper(){
		if(mHelper==null){
			// Built with this activity, so the first caller after a reset decides which activity
			// the helper uses.
			mHelper = new GameHelper(this, CLIENT_GAMES);
			mHelper.enableDebugLog(GPGS_DEBUG);
		}
		return mHelper;
	}

	public native void ALSetLoginState(boolean flag);		//!< Java側で決定したGoogleのサインイン情報をBinary側に通知します。

}
