/*
 * Holds the app's sign-in credentials and session values in one process-wide instance, and
 * persists only the user name and password. store writes both to a private SharedPreferences file
 * as Base64 text and also keeps them in memory; load reads them back into the same fields. The
 * other fields (display user name, user ID, session ID, environment, version code) live only in
 * memory and are set by the sign-in task and the app. Every string getter returns an empty string
 * instead of null, so callers can test isEmpty() directly.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

/**
 * 認証情報を管理クラス
 */
public class AuthDataManager {
    private static final String TAG = AuthDataManager.class.getSimpleName();

    // Shared Preferenceのファイル名
    private static final String SHARED_PREFERENCE_NAME          = "38EAltyU";

    // Shared Preferenceのキー
    private static final String USER_NAME_TEXT_PREF_KEY         = "wfFOkndA";
    private static final String PASSWORD_TEXT_PREF_KEY          = "qqitoxEs";

    /**
     * Persisted credentials; null until store or load runs, and load sets them back to null when a
     * key is missing or cannot be decoded.
     */
    private String userName;
    private String password;
    private String plainTextUserName;
    private String userId;
    private String sessionId;
    private String environment;

    /**
     * App version copied into every sign-up and sign-in request; stays 0 until setVersionCode is
     * called.
     */
    private int versionCode;

    private static AuthDataManager instance = null;

    /**
     * AuthDataManagerのインスタンスを取得する
     * @return
     */
    public static AuthDataManager getInstance() {
        // Created lazily on the first call and reused afterwards; the null check has no
        // synchronization.
        if (instance == null) {
            instance = new AuthDataManager();
        }
        return instance;
    }

    /**
     * コンストラクタ
     */
    private AuthDataManager() {
    }

    /**
     * versionCode
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * userName
     */
    public String getUserName() {
        return userName != null ? userName : "";
    }

    /**
     * password
     */
    public String getPassword() {
        return password != null ? password : "";
    }

    /**
     * plainTextUserName
     */
    public String getPlainTextUserName() {
        return plainTextUserName != null ? plainTextUserName : "";
    }

    /**
     * userId
     */
    public String getUserId() {
        return userId != null ? userId : "";
    }

    /**
     * sessionId
     */
    public String getSessionId() {
        return sessionId != null ? sessionId : "";
    }

    /**
     * environment
     */
    public String getEnvironment() {
        return environment != null ? environment : "";
    }

    /**
     * versionCode
     */
    public void setVersionCode(int value) {
        this.versionCode = value;
    }

    /**
     * plainTextUserName
     */
    public void setPlainTextUserName(String value) {
        this.plainTextUserName = value;
    }

    /**
     * userId
     */
    public void setUserId(String value) {
        this.userId = value;
    }

    /**
     * sessionId
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * environment
     */
    public void setEnvironment(String value) {
        this.environment = value;
    }

    /**
     * 認証情報を保存する
     * @param context
     * @param userName
     * @param password
     */
    void store(Context context, String userName, String password) {
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences preference = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        // ユーザ名を保存
        store(editor, USER_NAME_TEXT_PREF_KEY, userName);
        this.userName = userName;

        // パスワードを保存
        store(editor, PASSWORD_TEXT_PREF_KEY, password);
        this.password = password;

        // apply() writes to disk asynchronously, but the fields above are already updated, so
        // getters return the new values at once.
        editor.apply();
    }

    /**
     * 認証情報を読み込む
     * @param context
     */
    void load(Context context) {
        // Both fields are replaced, so a key that is missing in storage clears any value set
        // earlier by store.
        SharedPreferences preference = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        // ユーザ名を読み込む
        userName = load(preference, USER_NAME_TEXT_PREF_KEY);

        // パスワードを読み込む
        password = load(preference, PASSWORD_TEXT_PREF_KEY);
    }

    /**
     * StringをBase64で変換して保存する
     * @param editor
     * @param textPrefKey
     * @param text
     */
    private void store(SharedPreferences.Editor editor, String textPrefKey, String text) {
        try {
            // Stores the Base64 form of the text's default-charset bytes; e.g. "abc" becomes
            // "YWJj" plus a trailing newline, since DEFAULT adds line breaks. A null text makes
            // getBytes throw, the error is logged and this key is left untouched in the edit.
            editor.putString(textPrefKey, Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
        } catch (Exception ex) {
            Log.e(TAG, "auth data storing error " + textPrefKey, ex);
        }
    }

    /**
     * Base64で保存したstringを取り出して、文字列に変換する
     * @param preference
     * @param textPrefKey
     * @return
     */
    private String load(SharedPreferences preference, String textPrefKey) {
        // Returns null when the key is absent or decoding fails; the public getters then turn that
        // into an empty string.
        String text = null;
        try {
            String encodedText = preference.getString(textPrefKey, null);
            if (encodedText != null) {
                byte[] decodeText = Base64.decode(encodedText, Base64.DEFAULT);
                // Decoded bytes are read as UTF-8.
                text = new String(decodeText, "UTF-8");
            }
        } catch (Exception ex) {
            Log.e(TAG, "auth data loading error " + textPrefKey, ex);
        }
        return text;
    }

}
