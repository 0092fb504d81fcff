/*
 * Shows a borderless dialog that asks the user to confirm a platform logout, and sizes its panel
 * to the device. onCreateView inflates the layout by resource name, finds the two buttons and the
 * panel, and wires the back key. onActivityCreated then sizes the panel through adjustLayout and
 * attaches the button handlers, and onConfigurationChanged sizes it again when the device turns.
 * Cancelling, by button or back key, reports a failed logout to SdkDomain and dismisses the
 * dialog. Confirming casts the host to TransparencyActivity and calls its requestLogout, so the
 * dialog has to be hosted by that activity.
 */
package com.miviza.snsplussdk.snssdk.dialog;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.bean.SdkDomain;
import com.miviza.snsplussdk.snssdk.bean.AppInfo;
import com.miviza.snsplussdk.snssdk.utils.ResourceUtils;
import com.miviza.snsplussdk.snssdk.utils.ScreenUtils;
import com.miviza.snsplussdk.snssdk.utils.SdkLog;

public class PlatformLogoutDialog extends BaseDialogFragment {
	private float screenWidth;
	private float screenHeight;
	private final String logTag = "====PlatformLogoutDialog: ";
	private boolean isTablet;
	private TextView cancelButton;
	private TextView confirmButton;
	private LinearLayout parentLayout;

	/**
	 * The URL is stored under "load_url" only when it is non-empty, so a null or "" URL leaves the
	 * fragment with no arguments bundle at all. No code in this class reads that argument back.
	 */
	public static PlatformLogoutDialog newInstance(String url) {
		PlatformLogoutDialog frag = new PlatformLogoutDialog();
		if (!TextUtils.isEmpty(url)) {
			Bundle args = new Bundle();
			args.putString("load_url", url);
			frag.setArguments(args);
		}

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A window feature has to be requested before the dialog's content is set, so this call
		// must stay ahead of anything that adds content to the dialog.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 去掉Dialog的边框
		View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
				"dialog_sns_platform_logout"), container, false);

		cancelButton = (TextView) view.findViewById(ResourceUtils.getResourceId(
				getActivity(), "id", "logout_cancel"));
		confirmButton = (TextView) view.findViewById(ResourceUtils.getResourceId(
				getActivity(), "id", "logout_confirm"));
		parentLayout = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(
				getActivity(), "id", "logout_parent_layout"));
		// isTablet is read once here and reused later, so onActivityCreated and
		// onConfigurationChanged both depend on onCreateView having run first.
		isTablet = AppInfo.isTablet(getActivity());
		getDialog().setCanceledOnTouchOutside(false);
		// The ACTION_DOWN check makes one back press report a single failure rather than one for
		// the down event and one for the up event. Returning false leaves the key unconsumed, so
		// the dialog's own back handling still runs after the dismissal.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					SdkDomain.getInstance().onLogoutFailed("user cancle");
					PlatformLogoutDialog.this.dismissAllowingStateLoss();
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Tablets keep the same fixed size on every turn. Phones take the landscape or
				// portrait share from the new orientation, and an undefined orientation leaves the
				// panel size unchanged.
				if (isTablet) {// for tablet
					applyTabletLayout();
				} else {
					if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						applyLandscapeLayout();
					} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
						applyPortraitLayout();
					}

				}
			}
		});

	}

	/**
	 * The first sizing compares screen width with height instead of reading the configuration, so
	 * a square screen is treated as landscape.
	 */
	private void adjustLayout() {

		screenWidth = ScreenUtils.getScreenWidth(getActivity());
		screenHeight = ScreenUtils.getScreenHeight(getActivity());

		SdkLog.logVerbose(logTag, "width +height: " + screenWidth + " : "
				+ screenHeight);
		if (isTablet) {
			applyTabletLayout();
		} else {
			if (screenWidth >= screenHeight) {
				applyLandscapeLayout();
			} else {
				applyPortraitLayout();
			}
		}
	}

	private void applyTabletLayout() {
		int screenWidth = (int) ScreenUtils.getScreenWidth(getActivity());
		// Pixel sizes are chosen by width band: below 1500 gives 570×453, 1900 to 1999 gives
		// 760×604, and 2300 or more gives 950×755. Widths from 1500 to 1899 and from 2000 to 2299
		// match no branch, so the panel keeps whatever params it already has.
		if (screenWidth < 1500) {
			RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
					570, 453);
			parentLayout.setLayoutParams(parentParams);
		} else if (screenWidth >= 1900 && screenWidth < 2000) {
			RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
					760, 604);
			parentLayout.setLayoutParams(parentParams);
		} else if (screenWidth >= 2300) {
			RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
					950, 755);
			parentLayout.setLayoutParams(parentParams);
		}
	}

	private void applyLandscapeLayout() {
		// Example: a 1920×1080 screen gives a 1440×702 panel, since 1920×0.75 = 1440 and 1080×0.65
		// = 702.
		int width = (int) (ScreenUtils.getScreenWidth(getActivity()) * 0.75f);
		int height = (int) (ScreenUtils.getScreenHeight(getActivity()) * 0.65f);
		RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
				width, height);
		parentLayout.setLayoutParams(parentParams);

	}

	private void applyPortraitLayout() {
		// Example: a 1080×1920 screen gives a 972×768 panel, since 1080×0.90 = 972 and 1920×0.40 =
		// 768.
		int width = (int) (ScreenUtils.getScreenWidth(getActivity()) * 0.90f);
		int height = (int) (ScreenUtils.getScreenHeight(getActivity()) * 0.40f);
		RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
				width, height);
		parentLayout.setLayoutParams(parentParams);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sizing happens here because both the panel view and isTablet are set by this point.
		adjustLayout();

		// 设置按钮监听
		// 取消
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				SdkDomain.getInstance().onLogoutFailed("user cancle");
				PlatformLogoutDialog.this.dismissAllowingStateLoss();
			}
		});
		// Confirming does not dismiss the dialog here; closing it is left to the activity's
		// requestLogout.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				((TransparencyActivity) getActivity()).requestLogout();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
