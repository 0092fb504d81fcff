/*
 * Gives the rest of the program static access to platform services. These cover HTTP and WebSocket
 * workers kept in index-addressed lists, and storage paths chosen by a numeric type id. They also
 * cover a single screen wake lock, device and locale strings, browser and mail intents, the audio
 * output rate and timed vibration. The two worker lists live for the whole process. Their indexes
 * stay stable: HTTP slots are only added, and WebSocket slots are cleared to null rather than
 * removed.
 */
package jp.co.welletro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

public class ALAndroid {

	/**
	 * Position equals the caller's index; each ALHttpThread is built with its own position.
	 */
	private static ArrayList<ALHttpThread> _HttpThreadList = new ArrayList<ALHttpThread>();
	private static PowerManager.WakeLock _WakeLock = null;
	private static ArrayList<ALWebSocketClient> _WebSocketList = new ArrayList<ALWebSocketClient>();
	private static Vibrator vibrator;

	public static void GetHttp(
			String url,
			int index) {
		ALHttpThread tr;
		// Grows the list until the index exists. Example: with an empty list and index 2, it
		// creates threads 0, 1 and 2. A negative index skips the loop and makes get throw.
		while (_HttpThreadList.size() <= index) {
			tr = new ALHttpThread(_HttpThreadList.size());
			_HttpThreadList.add(tr);
		}
		// The same thread object is reused for every request on that index.
		tr = _HttpThreadList.get(index);
		tr.SetUrl(url);
		tr.StartGet();
	}

	public static void PostHttp(
			String url,
			byte[] post_header,
			byte[] post_body,
			int index) {
		ALHttpThread tr;
		while (_HttpThreadList.size() <= index) {
			tr = new ALHttpThread(_HttpThreadList.size());
			_HttpThreadList.add(tr);
		}
		tr = _HttpThreadList.get(index);
		tr.SetUrl(url);
		tr.SetHeader(post_header);
		tr.SetBody(post_body);
		tr.StartPost();
	}

	// システムパスを取得
	public static String GetSystemPath(Activity act, int typeid) {
		String path = null;
		// Ids 0 to 5 are handled; any other id returns null.
		switch(typeid) {
			case 0:
				{
					File f = act.getCacheDir();
					path = f.getPath();
				}
				break;
			case 1:
				{
					File f = act.getFilesDir();
					path = f.getPath();
				}
				break;
			case 2:
				{
					File f = Environment.getDownloadCacheDirectory();
					path = f.getPath();
				}
				break;
			case 3:
				{
		    		File f = Environment.getExternalStorageDirectory();
		    		// A null directory is reported as an empty string, not null.
		    		path = (f == null) ? "" : f.getPath();
				}
				break;
			case 4:
				{
					File f = act.getExternalCacheDir();
					// Falls back to the internal cache when external storage is unavailable.
					if (f == null) f = act.getCacheDir();
					path = f.getPath();
				}
				break;
			case 5:
				{
			    	// ストレージの物理パスを取得
					ExternalStorageChecker esc = new ExternalStorageChecker();
					// Tries getStoragePaths(3) first. If that is empty, it takes the first result
					// of getStoragePaths(0), but only when that call returns more than one path;
					// otherwise it returns an empty string.
					String[] m = esc.getStoragePaths(3);
				    if (m.length > 0) {
				    	path = m[0];
				    } else {
				    	m = esc.getStoragePaths(0);
					    if (m.length > 1) {
					    	path = m[0];
					    } else {
				    		path = "";
					    }
				    }

				}
				break;
		}
		return path;
	}

	// スリープ制御
	public static void WakeLock(Activity act, boolean lock) {
		// One lock is created lazily. Because it is not reference counted, several lock calls are
		// undone by a single unlock. Unlocking clears the field, so the next lock builds a new
		// one, and unlocking with no lock held does nothing.
		if (lock) {
			if (_WakeLock == null) {
				PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
				_WakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Welletro");
				_WakeLock.setReferenceCounted(false);
			}
			_WakeLock.acquire();
		} else if (_WakeLock != null) {
			_WakeLock.release();
			_WakeLock = null;
		}
	}

	//------------------------------------------------------------------
	// ALWebSocketClientの作成
	//------------------------------------------------------------------
	public static ALWebSocketClient CreateWebSocket(String url) {
		// Reuses the first null slot so indexes stay stable. Example: a list of [a, null, c] gives
		// index 1. If the URL does not parse, the slot stays null and null is returned.
		int idx = -1;
		for (int i = 0; i < _WebSocketList.size(); i++) {
			if (_WebSocketList.get(i) == null) {
				idx = i;
				break;
			}
		}
		if (idx == -1) { // NULLが無い場合は追加
			idx = _WebSocketList.size();
			_WebSocketList.add(null);
		}
	    ALWebSocketClient client = null;
	    try {
			URI uri = new URI(url);
			client = new ALWebSocketClient(idx, uri);
			_WebSocketList.set(idx, client);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	    return client;
	}

	//------------------------------------------------------------------
	// ALWebSocketClientの取得
	//------------------------------------------------------------------
	public static ALWebSocketClient GetWebSocket(int idx) {
		// Returns null for a removed slot and throws for an index outside the list.
		return _WebSocketList.get(idx);
	}

	//------------------------------------------------------------------
	// ALWebSocketClientの削除
	//------------------------------------------------------------------
	public static void RemoveWebSocket(ALWebSocketClient ws) {
		// Matches by identity and clears only the first match. Clearing instead of removing keeps
		// the other clients' indexes from shifting.
		for (int i = 0; i < _WebSocketList.size(); i++) {
			if (_WebSocketList.get(i) == ws) {
				_WebSocketList.set(i, null);
				break;
			}
		}
	}

	//------------------------------------------------------------------
	// OSのバージョンを返します
	//------------------------------------------------------------------
	public static String GetOSVersion() {
		return Build.VERSION.RELEASE;
	}

	//------------------------------------------------------------------
	// デバイスの製造メーカーを返します
	//------------------------------------------------------------------
	public static String GetManufacturer() {
		return Build.MANUFACTURER;
	}

	//------------------------------------------------------------------
	// デバイスの機種を返します
	//------------------------------------------------------------------
	public static String GetModel() {
		return Build.MODEL;
	}

	//------------------------------------------------------------------
	// ブラウザを起動します
	// Activity act：アクティビティオブジェクト
	// String url：起動するURL
	//------------------------------------------------------------------
	public static void OpenBrowser(Activity act, String url) {
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		act.startActivity(i);
	}

	//------------------------------------------------------------------
	// メーラーを開きます
	// Activity act：アクティビティオブジェクト
	// String subject：件名
	// String to：宛先(複数設定する場合カンマで区切る)
	// String body：本文
	// String cc：CC(複数設定する場合カンマで区切る)
	// String bcc：BCC(複数設定する場合カンマで区切る)
	// return　true
	//------------------------------------------------------------------
	public static boolean OpenMailer(Activity act, String subject, String to, String body, String cc, String bcc) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setType("text/plain");
		// The address list is put after mailto: as given. cc and bcc must not be null; each is
		// split on commas, and an empty string adds no extra.
		intent.setData(Uri.parse("mailto:"+to));

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (!cc.isEmpty()) {
			intent.putExtra(Intent.EXTRA_CC, cc.split(",", 0));
		}
		if (!bcc.isEmpty()) {
			intent.putExtra(Intent.EXTRA_BCC, bcc.split(",", 0));
		}

		// メールアプリの選択を表示
		act.startActivity(Intent.createChooser(intent, null));
		return true;
	}

	//------------------------------------------------------------------
	// 言語を返します
	//------------------------------------------------------------------
	public static String GetLanguage() {
		Locale locale= Locale.getDefault();
		return locale.getLanguage();
	}

	//------------------------------------------------------------------
	// 国を返します
	//------------------------------------------------------------------
	public static String GetCountry() {
		Locale locale= Locale.getDefault();
		return locale.getCountry();
	}

	// サンプリングレート取得.
	@SuppressLint("NewApi")
	public static int GetDefaultSampleRate(Activity act) {
		// Returns 0 below API 17 or when the output rate is not known.
		int sampleRate = 0;
		// Android 4.2 (API Level : 17)以上の場合.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AudioManager am = (AudioManager)act.getSystemService(Context.AUDIO_SERVICE);
			String nativeSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			// getProperty gives null when the output rate is not known; the rate stays 0 then.
			if (nativeSampleRate != null) {
				sampleRate = Integer.parseInt(nativeSampleRate);
			}
		}
		return sampleRate;
	}

	//------------------------------------------------------------------
	// バイブレータの作動
	// int Frame：FPS計算用
	//------------------------------------------------------------------
	public static void Vibrate(int frame){
		long time;
		// The vibrator is fetched once from ALActivity.MainActivity, so onCreate must have run
		// first.
		if( vibrator == null ){
			vibrator = (Vibrator)ALActivity.MainActivity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		// Converts frames at 60 per second into milliseconds using integer math. Example: 30
		// frames gives 30*1000/60 = 500 ms, and 0 frames gives 0, which is then raised to 1 ms.
		time = frame*1000/60;
		if( time < 1 ){
			time = 1;
		}
		vibrator.vibrate(time);
	}
}
