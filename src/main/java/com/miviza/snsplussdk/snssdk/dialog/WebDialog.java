/*
 * Shows a full-screen, transparent dialog around a SafeWebView and relays what the page reports to
 * SdkDomain. onCreateDialog builds the window and installs the back-key listener, and onCreateView
 * reads the URL argument and configures the web view. onResume then loads the page once, first
 * adding a view_status value that matches the current screen shape. The page calls back through
 * JsBridge, which is exposed to script as "snsAndroidObj": a success is passed to SdkDomain and
 * closes the dialog, while a failure is reported and leaves the dialog open. Network errors are
 * reported as login failures or bind failures, depending on whether the URL contains
 * "verification" or "lightBoxConnectMail".
 */
package com.miviza.snsplussdk.snssdk.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.miviza.snsplussdk.snssdk.bean.AppInfo;
import com.miviza.snsplussdk.snssdk.bean.SdkDomain;
import com.miviza.snsplussdk.snssdk.utils.ResourceUtils;
import com.miviza.snsplussdk.snssdk.utils.ScreenUtils;
import com.miviza.snsplussdk.snssdk.utils.SdkLog;
import com.miviza.snsplussdk.snssdk.utils.safewebutils.SafeWebView;
import com.miviza.snsplussdk.snssdk.utils.safewebutils.WebChromeClientEX;
import com.miviza.snsplussdk.snssdk.utils.safewebutils.WebViewClientEX;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDialog extends BaseDialogFragment {

	private SafeWebView webView;
	/**
	 * loadUrl is read from the arguments and then rewritten in place when view_status is added.
	 * The back-key reload and the error checks therefore see the rewritten URL.
	 */
	private String loadUrl;
	private float screenWidth;
	private float screenHeight;
	/**
	 * This holds the time in milliseconds of the last back press that reloaded the page. It starts
	 * at 0, so the first press always takes the reload branch.
	 */
	private long lastBackPressTime;
	private final String logTag = "====WED: ";
	private RelativeLayout webContainer;

	/**
	 * The argument is always set, even for a null URL. That URL must be non-null, because the key
	 * listener and the error handlers call contains on it.
	 */
	public static WebDialog newInstance(String url) {
		WebDialog frag = new WebDialog();
		Bundle args = new Bundle();
		args.putString("load_url", url);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SdkLog.logVerbose("=====web=dialog=========  ", "onCreateView");
		View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
				"dialog_sns_web_login"), container, false);
		webContainer = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(
				getActivity(), "id", "safe_webView_container"));
		webView = (SafeWebView) view.findViewById(ResourceUtils.getResourceId(
				getActivity(), "id", "safe_webView"));
		// Nothing is loaded yet; the first load waits for onResume, after the view is attached.
		loadUrl = getArguments().getString("load_url");
		setupWebView();
		return view;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SdkLog.logVerbose("=====web=dialog=========  ", "onCreateDialog");

		// The no-title fullscreen theme is combined with the transparent window background set in
		// configureDialog.
		Dialog dialog = new Dialog(this.getActivity(),
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		configureDialog(dialog);
		return dialog;
	}

	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if (loadUrl.contains("verification")) {
					long now = System.currentTimeMillis();
					// Example: presses at 10000 ms and 10300 ms. The first press is 10000 ms after
					// the initial 0, so it reports a failure and reloads the page. The second
					// press is only 300 ms after the first, so it reports "user cancle" and does
					// not reload.
					if (now - lastBackPressTime > 500) {
						SdkDomain.getInstance().onLoginFailed("user cancle click one time");
						lastBackPressTime = System.currentTimeMillis();
						webView.loadUrl(loadUrl);
					} else {
						SdkDomain.getInstance().onLoginFailed("user cancle");
					}
					return true;
				} else if (loadUrl.contains("lightBoxConnectMail")) {
					SdkDomain.getInstance().onBindFailed("user cancle");
					return false;
				} else {
					return false;
				}

			} else {
				return false;
			}
		}
	};

	/**
	 * This runs from onCreateDialog, before the fragment attaches its view, which is the point
	 * where requesting a window feature is still allowed.
	 */
	private void configureDialog(Dialog dialog) {
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(keyListener);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 去掉Dialog的边框
	}

	private void setupWebView() {
		webView.setWebViewClient(new WebClient());
		webView.setWebChromeClient(new AlertChromeClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		// This string replaces the web view's default user agent, so the page sees only the OS
		// version and device model placed between fixed text.
		String ua = "Mozilla/5.0 (Linux; "
				+ AppInfo.getInstance().getOsVersion()
				+ "; "
				+ AppInfo.getInstance().getDeviceModel()
				+ " Build) AppleWebKit/535.19 (KHTML, like Gecko)";
		webView.getSettings().setUserAgentString(ua);
		// Page script reaches the JsBridge methods as snsAndroidObj.loginCallBack,
		// snsAndroidObj.bindAccoundCallBack and snsAndroidObj.backToGame.
		webView.addJavascriptInterface(new JsBridge(), "snsAndroidObj");
		webView.setBackgroundColor(Color.TRANSPARENT);
		webContainer.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onResume() {
		// The page is loaded from here once per web view, so a later resume keeps what was typed.
		// A turn of the screen recreates the view, which loads the page again.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView.getUrl() == null) {
					updateLayoutForOrientation();
				}
			}
		});
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * A square screen counts as landscape, as in the logout dialog. Both branches make the
	 * container fill its parent, so they differ only in the view_status value they add.
	 */
	private void updateLayoutForOrientation() {
		screenWidth = ScreenUtils.getScreenWidth(getActivity());
		screenHeight = ScreenUtils.getScreenHeight(getActivity());

		SdkLog.logVerbose(logTag, "width +height: " + screenWidth + " : "
				+ screenHeight);
		if (screenWidth >= screenHeight) {
			switchToLandscape();
		} else {
			switchToPortrait();
		}
	}

	private void switchToLandscape() {
		SdkLog.logVerbose("===", "=============it'land==========");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		webContainer.setLayoutParams(params);
		// replace swaps only the opposite value, so a view_status carrying any other value is left
		// as it is. The appended parameter starts with "&", so "p?a=1" becomes
		// "p?a=1&view_status=1".
		if (loadUrl.contains("view_status")) {
			loadUrl = loadUrl.replace("view_status=2", "view_status=1");
		} else {
			loadUrl += "&view_status=1";
		}
		webView.loadUrl(loadUrl);

	}

	private void switchToPortrait() {
		SdkLog.logVerbose("===", "=============it'Port==========");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		webContainer.setLayoutParams(params);
		if (loadUrl.contains("view_status")) {
			loadUrl = loadUrl.replace("view_status=1", "view_status=2");
		} else {
			loadUrl += "&view_status=2";
		}
		webView.loadUrl(loadUrl);

	}

	@Override
	public void onPause() {
		SdkLog.logDebug("=====web=dialog=========  ", "onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		SdkLog.logDebug("=====web=dialog=========  ", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// One fixed entry is added to the saved state before the superclass writes its own.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * JavaScript alerts are shown as a native dialog titled with the message, or "Please try
	 * again" when the message is empty; pressing OK cancels the JsResult. If the fragment is
	 * detached, the result is cancelled at once so the page's alert call still returns. Returning
	 * true tells the web view the alert has been handled here.
	 */
	class AlertChromeClient extends WebChromeClientEX {
		// 处理alert弹出框
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			if (!TextUtils.isEmpty(message)) {
				SdkLog.logVerbose("======onJsAlert=104=======", "==========" + message);
			}
			if (getActivity() != null) {
				SdkLog.logVerbose("=====onJsAlert=0========", "url: " + url);

				if (TextUtils.isEmpty(message)) {
					message = "Please try again";
				}
				final AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(message)
						// 设置对话框中的按钮，当按钮点击时回调相应的方法
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog1, int which) {
										result.cancel();
										dialog1.dismiss();
									}
								}).create();// 创建对话框

				dialog.setCanceledOnTouchOutside(false);

				dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog1) {
						// The positive button is looked up in onShow because AlertDialog only
						// creates its buttons once the dialog is shown.
						Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						button.setTextColor(Color.rgb(0, 0, 0));
					}
				});
				dialog.show();

			}

			else {
				if (!TextUtils.isEmpty(message)) {
					SdkLog.logVerbose("======onJsAlert=1=======", "==========" + message);
				}
				if (result != null) {
					result.cancel();
				}
			}
			return true;
		}
	}

	class WebClient extends WebViewClientEX {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			SdkLog.logDebug("==0==onPageStarted: ", "url: " + url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			SdkLog.logDebug("==0==onPageFinished: ", "url: " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			SdkLog.logVerbose("==0==onReeivedError: ", "errorCode: " + errorCode
					+ " _description: " + description);
			// The two checks are independent, so a URL that contains both markers reports both a
			// login failure and a bind failure.
			if (loadUrl.contains("verification")) {
				SdkDomain.getInstance().onLoginFailed("network problem: " + description);
			}
			if (loadUrl.contains("lightBoxConnectMail")) {
				SdkDomain.getInstance().onBindFailed("network problem: " + description);
			}

		}

		/**
		 * On API 23 and above, this callback also fires for failed subresources; only a main-frame
		 * failure is reported.
		 */
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			super.onReceivedError(view, request, error);
			SdkLog.logVerbose("==1==onReeivedError: ", "errorCode: "
					+ error.getErrorCode() + "_description: "
					+ error.getDescription());
			if (request.isForMainFrame() && loadUrl.contains("verification")) {
				SdkDomain.getInstance().onLoginFailed(
						"network problem: " + error.getDescription());
			}
			if (request.isForMainFrame() && loadUrl.contains("lightBoxConnectMail")) {
				SdkDomain.getInstance().onBindFailed(
						"network problem: " + error.getDescription());
			}
		}

	}

	/**
	 * Page script calls each method with a JSON string. Only a status of "0" that also carries a
	 * "data" field counts as success.
	 */
	class JsBridge {

		@JavascriptInterface
		public void loginCallBack(String jsonString) {
			// Status "0" with a "data" field reports success and dismisses the dialog. Any other
			// status reports failure and the dialog stays open. Input without "status" is still
			// parsed, and optString then returns "", which counts as a failure. Malformed JSON is
			// printed and reported as a failure.
			if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
				if (!jsonString.contains("status")) {
					SdkLog.logVerbose(logTag,
							"loginCallBack jsonObject not format");

					SdkLog.logVerbose(logTag, "loginCallBack0: " + jsonString);
				}

				try {
					SdkLog.logVerbose(logTag, "loginCallBack: " + jsonString);
					JSONObject jsonObject = new JSONObject(jsonString);

					if (jsonObject == null) {
						SdkLog.logVerbose(logTag,
								"loginCallBack jsonObject is null");
						SdkDomain.getInstance().onLoginFailed("json is null");
						return;
					}

					if (jsonObject.optString("status").equals("0")) {
						if (!jsonObject.has("data")) {
							SdkLog.logVerbose(logTag,
									"loginCallBack jsonObject no data");
							SdkDomain.getInstance().onLoginFailed("wrong json");
							return;
						}

						SdkLog.logVerbose(logTag, "成功登入");
						// The "data" object is passed on as JSON text.
						JSONObject data = jsonObject.optJSONObject("data");

						SdkDomain.getInstance().onLoginSuccess(data.toString());
						WebDialog.this.dismissAllowingStateLoss();

					} else {
						SdkLog.logVerbose(logTag, "result_has_error_code");
						SdkDomain.getInstance().onLoginFailed(jsonObject.toString());
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SdkDomain.getInstance().onLoginFailed("wrong json");
				}

			} else {
				SdkLog.logVerbose(logTag, "loginCallBack jsonString===null");
				SdkDomain.getInstance().onLoginFailed("result is empty");
			}

		}

		/**
		 * Unlike loginCallBack, input whose text lacks "status" is rejected as "wrong json"
		 * without being parsed. For example, {"status":"-3"} reports "user cancle"; any other
		 * non-zero status passes the whole JSON as the failure reason.
		 */
		@JavascriptInterface
		public void bindAccoundCallBack(String jsonString) {
			if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
				if (!jsonString.contains("status")) {
					SdkLog.logVerbose(logTag,
							"bindCallBack jsonObject not format");

					SdkLog.logVerbose(logTag, "bindCallBack1: " + jsonString);
					SdkDomain.getInstance().onBindFailed("wrong json");

				} else {
					try {
						SdkLog.logVerbose(logTag, "bindCallBack: " + jsonString);
						JSONObject jsonObject = new JSONObject(jsonString);

						if (jsonObject == null) {
							SdkLog.logVerbose(logTag,
									"bindCallBack jsonObject is null");
							SdkDomain.getInstance().onBindFailed("json is null");
							return;
						}

						if (jsonObject.optString("status").equals("0")) {

							if (!jsonObject.has("data")) {
								SdkLog.logVerbose(logTag,
										"bindCallBack jsonObject no data");
								SdkDomain.getInstance().onBindFailed("wrong json");
								return;
							}
							SdkLog.logVerbose(logTag, "綁定成功");

							JSONObject data = jsonObject.optJSONObject("data");
							// Unlike login success, bind success also passes the host activity to
							// SdkDomain.
							SdkDomain.getInstance().onBindSuccess(getActivity(),
									data.toString());
							WebDialog.this.dismissAllowingStateLoss();
						} else {
							if (jsonObject.optString("status").equals("-3")) {
								SdkDomain.getInstance().onBindFailed("user cancle");
							} else {
								SdkDomain.getInstance().onBindFailed(jsonObject.toString());
							}
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						SdkDomain.getInstance().onBindFailed("wrong json");
					}

				}
			} else {
				SdkLog.logVerbose(logTag, "bindCallBack jsonString===null");
				SdkDomain.getInstance().onBindFailed("result is empty");
			}
		}

		@JavascriptInterface
		public void backToGame(String jsonString) {
			SdkLog.logVerbose(logTag, "backToGame: " + jsonString);
		}

	}

}
