/*
 * Shows a single WebView at a fixed position on the activity's absolute layout. Creating and
 * releasing both run as posts to the activity's handler, so they take effect later and in the
 * order they were posted.
 */
package jp.co.welletro;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

public class ALNativeBrowser {
	/**
	 * Holds only the most recent browser; ReleaseBrowser acts on whichever view this holds when
	 * its runnable runs.
	 */
	private static WebView _WebView;

	public static WebView GetWebView(){
		return _WebView;
	}


	protected static AbsoluteLayout GetAbsoluteLayout(){
		return (ALActivity.GetAbsoluteLayout());
	}
	protected static Handler GetHandler(){
		return (ALActivity.GetHandler());
	}
	public static void ReleaseBrowser(){
		GetHandler().post(new Runnable() {
			@Override
			public void run() {
				GetAbsoluteLayout().removeView(_WebView);
				if (_WebView != null) {
					_WebView.destroy();
					_WebView = null;
				}
			}
		});
	}

	public static void CreateBrowser(
			final Activity act
			,final int left_
			,final int top_
			,final int width_
			,final int height_
			,final String url){
		// Until this runs, GetWebView still returns the previous value.
		GetHandler().post(new Runnable() {
			@Override
			public void run() {
				WebView webview = new WebView(act);
				_WebView = webview;

				webview.setWebViewClient(new WebViewClient());
				webview.loadUrl(url);
				GetAbsoluteLayout().addView(webview, new AbsoluteLayout.LayoutParams(width_, height_, left_, top_));
			}
		});
	}
}
