/*
 * Hosts the program's one full-screen screen: it loads the WelletroApp native library, builds an
 * AbsoluteLayout, and adds an ALSurfaceView to it one second later. It forwards touches, keys and
 * gamepad buttons to that view, and writes pause, sound and focus state into ALSurfaceView's
 * static fields. The static flags set by UseBackConfirm, SetDispNavigation and SetEnableBackButton
 * are read later, by onCreate, SetFullScreen and onBackPressed. To change the first layout, they
 * must be set before onCreate runs. Touch and key input is ignored until
 * ALSurfaceView._InitComplete becomes true.
 */
package jp.co.welletro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class ALActivity extends Activity
{
	/**
	 * Set at the start of onCreate; ALAndroid.Vibrate reads it to reach a Context.
	 */
	public static ALActivity MainActivity;
	private static ALSurfaceView _SurfaceView;
	public static AbsoluteLayout _AbsoluteLayout;
	public static Handler _Handler;

	/**
	 * Stored by SetDispExtraView before DoDispExtraViewChange is posted, so an overriding hook can
	 * read the new value.
	 */
	protected static boolean _ExtraViewDisp = false;
	protected static boolean _UseBackConfirm = true;
	protected static boolean _DispNavigationFlag = false;	// ナビゲーションバーを表示する場合に使用
	protected static boolean _EnableBackButton = false;

	public static Handler GetHandler() {
		return _Handler;
	}
	protected static AbsoluteLayout GetAbsoluteLayout() {
		return _AbsoluteLayout;
	}

	/**
	 * Returns the full physical display size, including areas used by the system bars. On API 17
	 * and above it calls getRealSize. On API 13 to 16 it calls the hidden raw size methods through
	 * reflection. Below API 13, or if reflection fails, it returns (0,0).
	 */
	@SuppressLint("NewApi")
	public static Point getRealSize(Activity activity) {
		final Display display = activity.getWindowManager().getDefaultDisplay();
	    Point point = new Point(0,0);

	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
		    display.getRealSize(point);	// API17以上用
	    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	    	try {
	    		// リフレクションでAPI13以上用メソッドを呼び出す
	    		Method getRawWidth = Display.class.getMethod("getRawWidth");
	    		Method getRawHeight = Display.class.getMethod("getRawHeight");
	    		int w = (Integer)getRawWidth.invoke(display);
	    		int h = (Integer)getRawHeight.invoke(display);
	    	    point.set(w,h);
	    	} catch (Exception e) {
	    	    e.printStackTrace();
	    	}
	    }
		return point;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity = this;

		// 内部ディレクトリのライブラリが優先
		String lfn = getFilesDir().getPath() + "/../lib/libWelletroApp.so";
		File lf = new File(lfn);
		if (lf.exists()) {
			System.loadLibrary("WelletroApp");
		} else {
			String fn = getFilesDir().getPath() + "/libWelletroApp.so";
			File f = new File(fn);
			if (f.exists()) {
				System.load(fn);
			} else {
				// キャッシュフォルダのチェック
				String fn2 = getCacheDir().getPath() + "/libWelletroApp.so";
				File f2 = new File(fn2);
				if (f2.exists()) {
					System.load(fn2);
				} else {
					System.loadLibrary("WelletroApp");
				}
			}
		}

		// ウィンドウ設定
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The platform requires this before setContentView below, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The real size is written to ALSurfaceView only when the navigation bar is hidden and the
		// system is KitKat or later. Otherwise its size fields are left unchanged.
		if (!_DispNavigationFlag) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Point p = getRealSize(this);
				ALSurfaceView._Width = p.x;
				ALSurfaceView._Height = p.y;
			}
			SetFullScreen();
		}

		// AbsoluteLayoutを使う設定
		_AbsoluteLayout = new AbsoluteLayout(this);
		setContentView(_AbsoluteLayout);

		// ALSurfaceViewを作る
		_SurfaceView = new ALSurfaceView(this);

		// ハンドラを作る
		_Handler = new Handler();

		// AbsoluteLayoutの上に、ALSurfaceViewを追加する
		final Timer timer1 = new Timer();
		timer1.schedule( new TimerTask(){
		    public void run(){
		        timer1.cancel();
		        Log.d("run", "TimerTask Thread id = " + Thread.currentThread().getId());
		        runOnUiThread(new Runnable(){
		            public void run(){
		                _AbsoluteLayout.addView(_SurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		            }
		        });
		    }
		},1000);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Both flags are cleared again in onResume, so the surface view sees pause and resume as a
		// pair.
		ALSurfaceView.PauseFlag = true;
		ALSurfaceView.SoundPauseRequestFlag = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		ALSurfaceView.PauseFlag = false;
		ALSurfaceView.SoundPauseRequestFlag = false;
		// エディットテキストのタッチフォーカスを解除
		for(int i=0;i<ALNativeEdit.GetEditeTextCount();i++){
			if(ALNativeEdit.GetEditText(i) != null)
				ALNativeEdit.GetEditText(i).setFocusableInTouchMode(false);
		}
		SetFullScreen();
	}

	@Override
	public void onDestroy() {
	         super.onDestroy();
	         // Ends the whole process, so none of the static fields here or in ALAndroid carry
	         // over into the next launch.
	         System.exit(0);
	}

	/**
	 * Does nothing while the navigation bar is meant to show. On KitKat and later it sets
	 * immersive sticky flags, writing them only when they differ from the current ones, because
	 * this runs on every touch. Older systems only get the window fullscreen flag.
	 */
	void SetFullScreen() {
		if (!_DispNavigationFlag) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				final View decor = getWindow().getDecorView();
				int flag =
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						|	View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						|	View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						|	View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						|	View.SYSTEM_UI_FLAG_FULLSCREEN
						|	View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				if (decor.getSystemUiVisibility() != flag)
					decor.setSystemUiVisibility(flag);
			} else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The focus state is copied even when losing focus; the size and full-screen refresh
		// happen only on gaining it.
		ALSurfaceView.FocusFlag = hasFocus;
		if (hasFocus) {
			if (!_DispNavigationFlag) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Point p = getRealSize(this);
					ALSurfaceView._Width = p.x;
					ALSurfaceView._Height = p.y;
				}
				SetFullScreen();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before init completes, touches skip the surface view but still reach the base handler.
		if (ALSurfaceView._InitComplete) {
			SetFullScreen();

			int action = event.getAction();
			int count = event.getPointerCount();
			Rect rect = new Rect();
			Window window = getWindow();
		    window.getDecorView().getWindowVisibleDisplayFrame(rect);
		    int statusBarHeight = 0;

			// The masked action decides the state for every pointer in the event, not only the one
			// that changed. Example: with two fingers down, lifting one gives ACTION_POINTER_UP,
			// and both pointer ids are sent as false. statusBarHeight stays 0, so y passes through
			// unchanged.
			switch( action & MotionEvent.ACTION_MASK ) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_MOVE: {
					for( int i = 0; i < count; i++) {
						_SurfaceView.ALSetTouch(event.getPointerId(i), event.getX(i), event.getY(i)-statusBarHeight, true);
					}
					break;
				}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP: {
					for( int i = 0; i < count; i++) {
						_SurfaceView.ALSetTouch(event.getPointerId(i), event.getX(i), event.getY(i)-statusBarHeight, false);
					}
					break;
				}
			}
		}

		return super.onTouchEvent(event);
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Each pad key maps to one bit: the d-pad uses 1, 2, 4 and 8, and the buttons run from
		// 0x10 (A) to 0x40000 (MODE). Those keys return true and are consumed. Volume and back
		// keys break out to the base class, so the volume still changes and back still reaches
		// onBackPressed. Menu is consumed on down but not on up.
		if (ALSurfaceView._InitComplete ) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
					SetFullScreen();

					break;
				case KeyEvent.KEYCODE_MENU:
					_SurfaceView.ALSetButton(1, false);
					break;
				case KeyEvent.KEYCODE_BACK:
					_SurfaceView.ALSetButton(2, false);
					break;
				// Pad
				case KeyEvent.KEYCODE_DPAD_UP:
					_SurfaceView.ALSetPad(1, false);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					_SurfaceView.ALSetPad(2, false);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					_SurfaceView.ALSetPad(4, false);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					_SurfaceView.ALSetPad(8, false);
					return true;
				// Button
				case KeyEvent.KEYCODE_BUTTON_A:
					_SurfaceView.ALSetPad(0x10, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_B:
					_SurfaceView.ALSetPad(0x20, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_C:
					_SurfaceView.ALSetPad(0x40, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_X:
					_SurfaceView.ALSetPad(0x80, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_Y:
					_SurfaceView.ALSetPad(0x100, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_Z:
					_SurfaceView.ALSetPad(0x200, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_L1:
					_SurfaceView.ALSetPad(0x400, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_R1:
					_SurfaceView.ALSetPad(0x800, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_L2:
					_SurfaceView.ALSetPad(0x1000, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_R2:
					_SurfaceView.ALSetPad(0x2000, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_THUMBL:
					_SurfaceView.ALSetPad(0x4000, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_THUMBR:
					_SurfaceView.ALSetPad(0x8000, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_START:
					_SurfaceView.ALSetPad(0x10000, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					_SurfaceView.ALSetPad(0x20000, false);
					return true;
				case KeyEvent.KEYCODE_BUTTON_MODE:
					_SurfaceView.ALSetPad(0x40000, false);
					return true;

				}

			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
					SetFullScreen();
					break;
				case KeyEvent.KEYCODE_MENU:
					_SurfaceView.ALSetButton(1, true);
					return true;
				case KeyEvent.KEYCODE_BACK:
					_SurfaceView.ALSetButton(2, true);
					break;
				// Pad
				case KeyEvent.KEYCODE_DPAD_UP:
					_SurfaceView.ALSetPad(1, true);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					_SurfaceView.ALSetPad(2, true);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					_SurfaceView.ALSetPad(4, true);
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					_SurfaceView.ALSetPad(8, true);
					return true;
				// Button
				case KeyEvent.KEYCODE_BUTTON_A:
					_SurfaceView.ALSetPad(0x10, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_B:
					_SurfaceView.ALSetPad(0x20, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_C:
					_SurfaceView.ALSetPad(0x40, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_X:
					_SurfaceView.ALSetPad(0x80, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_Y:
					_SurfaceView.ALSetPad(0x100, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_Z:
					_SurfaceView.ALSetPad(0x200, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_L1:
					_SurfaceView.ALSetPad(0x400, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_R1:
					_SurfaceView.ALSetPad(0x800, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_L2:
					_SurfaceView.ALSetPad(0x1000, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_R2:
					_SurfaceView.ALSetPad(0x2000, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_THUMBL:
					_SurfaceView.ALSetPad(0x4000, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_THUMBR:
					_SurfaceView.ALSetPad(0x8000, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_START:
					_SurfaceView.ALSetPad(0x10000, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					_SurfaceView.ALSetPad(0x20000, true);
					return true;
				case KeyEvent.KEYCODE_BUTTON_MODE:
					_SurfaceView.ALSetPad(0x40000, true);
					return true;
				}

			}

		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Empty hook for subclasses; SetDispExtraView runs it through _Handler on the UI thread.
	 */
	protected void DoDispExtraViewChange() {}

	public void SetDispExtraView(boolean disp) {
		_ExtraViewDisp = disp;
		// _Handler is created in onCreate, so this must not be called before then.
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				DoDispExtraViewChange();
			}
		});
	}

	/**
	 * AlertDialogインスタンス
	 */
	private static AlertDialog alertdialog	= null;

	/**
	 * バックボタンが押下されたときに呼び出されます。
	 */
	@Override
	public void onBackPressed() {
		// Back does nothing unless enabled. With confirmation on, the dialog is built in a posted
		// runnable. OK calls finish, which leads to onDestroy and the process exit. Cancel clears
		// the reference, and any dismissal restores full screen.
		if (_EnableBackButton == true) {
			if (_UseBackConfirm) {
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						alertdialog = new AlertDialog.Builder(ALActivity.this).setTitle("アプリ終了確認").setMessage("アプリを終了します。よろしいですか？").setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								}).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										alertdialog = null;
										SetFullScreen();
									}
								}).create();
						alertdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								SetFullScreen();
							}
						});
						alertdialog.show();
					}
				});
				// Restores the immersive flags at once, before the posted dialog appears.
				SetFullScreen();
			} else {
				finish();
				super.onBackPressed();
			}
		}
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public int GetVersionCode() {
		PackageManager pm = getPackageManager();
		int versionCode = 0;
		try {
		  PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
		  versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Returns an empty string if the lookup fails.
	 */
	public String GetVersionName() {
		PackageManager pm = getPackageManager();
		String versionName = "";
		try {
		  PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
		  versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Reads lastUpdateTime, the package's last install or update time in epoch milliseconds, not a
	 * build stamp. Returns 0 on any failure.
	 */
	public long GetBuildDateTime() {
		PackageManager pm = getPackageManager();
		long bdt = 0;
		try {
		  PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
		  bdt = packageInfo.lastUpdateTime;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bdt;
	}

	public static void UseBackConfirm(boolean use) {
		_UseBackConfirm = use;
	}

	/**
	 * onCreate and SetFullScreen read this, so set it before onCreate to affect the first layout.
	 */
	public static void SetDispNavigation(boolean disp) {
		_DispNavigationFlag = disp;
	}

	public static void SetEnableBackButton(boolean enable) {
		_EnableBackButton = enable;
	}



}
