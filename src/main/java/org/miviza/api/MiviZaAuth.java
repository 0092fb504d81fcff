/*
 * Wraps an SNS SDK factory and acts as the listener for its init, login, logout and bind results.
 * It keeps the latest status, result type, device id and user record for callers to read. The
 * constructor checks the ids, reads the app version and builds the factory, passing this object as
 * each listener. login, logout and bind hand off to the factory. Each finish callback updates the
 * shared state, then calls the registered ResultCallbacks in list order.
 */
package org.miviza.api;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.miviza.snsplussdk.open.BindUserCallback;
import com.miviza.snsplussdk.open.LoginUserCallback;
import com.miviza.snsplussdk.open.LoginUserResult;
import com.miviza.snsplussdk.open.LogoutCallback;
import com.miviza.snsplussdk.open.SNSApiFactory;
import com.miviza.snsplussdk.open.SnsSdkInitObsv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MiviZaAuth implements SnsSdkInitObsv, LoginUserCallback,
		LogoutCallback, BindUserCallback {

	/**
	 * Records which callback last ran. It is set before that callback's result is checked, so it
	 * changes even when the step fails.
	 */
	private MiviZaAuthStatus status = MiviZaAuthStatus.None;
	/**
	 * Success or Error of the most recent step; listeners read it from the object they are handed.
	 */
	private MiviZaResultType resultType = MiviZaResultType.None;
	private String deviceId;
	private LoginUserResult userInfo;
	/**
	 * Default that the constructor replaces with the package's versionName before the factory is
	 * built.
	 */
	private String ver = "1.0";
	private static final String TAG = MiviZaAuth.class.getSimpleName();
	private SNSApiFactory mSNSApiFactory;
	/**
	 * getOnResultEventList returns this live list, so callers register listeners by adding to it.
	 */
	private List<ResultCallback> onResultEventList = new ArrayList<MiviZaAuth.ResultCallback>();
	private boolean debug;

	public MiviZaAuth(Activity mActivity, String clientid, String gameid,
			boolean debug) {
		try {
			// Status becomes Initial even if construction then fails.
			this.status = MiviZaAuthStatus.Initial;
			PackageInfo pkginfo = mActivity.getPackageManager()
					.getPackageInfo(mActivity.getPackageName(), 0);
			// ver must be read first because it is passed to the factory and logged.
			this.ver = pkginfo.versionName;
			if (TextUtils.isEmpty(clientid)) {
				throw new Exception("miss clientId");
			}
			if (TextUtils.isEmpty(gameid)) {
				throw new Exception("miss gameId");
			}

			this.debug = debug;
			mSNSApiFactory = new SNSApiFactory(mActivity, this, debug,
					clientid, gameid, this.ver, this, this, this);
			if (debug) {
				Log.d(TAG, String.format(
						"init sdk [appver:%s, clientId:%s, gameId:%s]",
						this.ver, clientid, gameid));
			}
			resultType = MiviZaResultType.Success;
		} catch (Throwable e) {
			resultType = MiviZaResultType.Error;
			// Any failure, including a missing id or a failed package lookup, is rethrown as an
			// Error, so the constructor never returns a partly built instance.
			throw new Error(e);
		}
	}

	public MiviZaAuthStatus getStatus() {
		return status;
	}

	public MiviZaResultType getResultType() {
		return resultType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public LoginUserResult getUserInfo() {
		return userInfo;
	}

	public List<ResultCallback> getOnResultEventList() {
		return onResultEventList;
	}

	/**
	 * 手动登录
	 */
	public void login() {
		mSNSApiFactory.startlogin();
	}

	/**
	 * 注销
	 */
	public void logout() {
		mSNSApiFactory.logOut();
	}

	/**
	 * 手动绑定
	 */
	public void bind() {
		mSNSApiFactory.bindAccount();
	}

	@Override
	public void onInitFinish(String result) {
		try {
			// Cleared first so a failed init leaves deviceId null rather than keeping an earlier
			// value.
			deviceId = null;
			this.status = MiviZaAuthStatus.Initial;
			if (TextUtils.isEmpty(result)) {
				throw new Exception("result is empty");
			}
			JSONObject initresult = new JSONObject(result);
			String status = initresult.optString("status");
			// optString returns an empty string for a missing key, so equals needs no null check.
			// For example, {"status":"init_success","device_id":"abc"} sets deviceId to abc, and
			// any other status throws.
			if (status.equals("init_success")) {
				deviceId = initresult.optString("device_id");
				if (debug) {
					Log.d(TAG, "sdk init success with verName=" + this.ver
							+ ", deviceId=" + deviceId);
				}
				resultType = MiviZaResultType.Success;
			} else {
				throw new Exception("init error " + status);
			}
		} catch (Throwable e) {
			resultType = MiviZaResultType.Error;
			// Throwing here skips the listener loop, so listeners only hear of a successful init.
			throw new Error("sdk init error", e);
		}

		for (int i = 0; i < onResultEventList.size(); i++) {
			onResultEventList.get(i).onResultHandle(this);
		}
	}

	@Override
	public void onLoginUserFinish(LoginUserResult loginUserResult) {
		try {
			this.status = MiviZaAuthStatus.Login;
			// Error code 1 is success. Any other code throws before userInfo is replaced, so the
			// previous user record stays.
			if (loginUserResult.getmErrCode() != 1) {
				throw new Exception("sdk login error "
						+ loginUserResult.getmErrMsg());
			}
			userInfo = loginUserResult;

			if (debug) {
				Log.d(TAG,
						"sdk login success for user "
								+ loginUserResult.getUserID());
			}
			resultType = MiviZaResultType.Success;
		} catch (Throwable e) {
			resultType = MiviZaResultType.Error;
			// As with init, a failed login reaches the caller only as a thrown Error, never
			// through the listener loop.
			throw new Error(e);
		}

		for (int i = 0; i < onResultEventList.size(); i++) {
			onResultEventList.get(i).onResultHandle(this);
		}
	}

	@Override
	public void onExitFinish(String logout_result, String logout_msg) {
		try {
			this.status = MiviZaAuthStatus.Logout;
			// Only this exact literal counts as success; logout_msg is used only in the error
			// text.
			if ("logut_success".equals(logout_result)) {
				if (debug) {
					Log.d(TAG, "sdk logout " + logout_result);
				}
				resultType = MiviZaResultType.Success;
			} else {
				throw new Exception("sdk logout error " + logout_msg);
			}
		} catch (Throwable e) {
			resultType = MiviZaResultType.Error;
			throw new Error(e);
		}

		for (int i = 0; i < onResultEventList.size(); i++) {
			onResultEventList.get(i).onResultHandle(this);
		}
	}

	@Override
	public void onBindUserFinish(LoginUserResult loginUserResult) {
		try {
			this.status = MiviZaAuthStatus.Binding;
			if (loginUserResult.getmErrCode() != 1) {
				throw new Exception("sdk bind error "
						+ loginUserResult.getmErrMsg());
			}
			this.userInfo = loginUserResult;
			if (debug) {
				Log.d(TAG, "sdk bind success for user="
						+ loginUserResult.getUserID() + ", openid="
						+ loginUserResult.getOpenId());
			}
			resultType = MiviZaResultType.Success;
		} catch (Throwable e) {
			this.resultType = MiviZaResultType.Error;
			// A bind failure is only logged, not rethrown, so the loop below still runs and
			// listeners see resultType Error.
			Log.e(TAG, e.getMessage());
		}

		for (int i = 0; i < onResultEventList.size(); i++) {
			onResultEventList.get(i).onResultHandle(this);
		}
	}

	/**
	 * Listeners receive the whole object and read status, resultType and user info from it.
	 */
	public interface ResultCallback {
		public void onResultHandle(MiviZaAuth obj);
	}
}
