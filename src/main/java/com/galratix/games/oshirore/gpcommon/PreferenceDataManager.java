/*
 * Holds one review setting in a singleton made on first use, and writes it to the app's private
 * preferences file on demand. A value given to setReview reaches storage only when store is
 * called.
 */
package com.galratix.games.oshirore.gpcommon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 設定情報を管理クラス
 */
public class PreferenceDataManager {
    // Shared Preferenceのファイル名
    private static final String SHARED_PREFERENCE_NAME = "preference_data";

    // Shared Preferenceのキー
    private static final String REVIEW_PREF_KEY = "review";

    private int review;

    private static PreferenceDataManager instance = null;

    /**
     * PreferenceDataManagerのインスタンスを取得する
     */
    public static PreferenceDataManager getInstance() {
        if (instance == null) {
            instance = new PreferenceDataManager();
        }
        return instance;
    }

    private PreferenceDataManager() {
    }

    /**
     * review
     */
    public void setReview(int value) {
        this.review = value;
    }

    /**
     * 設定情報を保存する
     */
    public void store(Context context) {
        SharedPreferences preference = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // apply returns at once and writes to disk in the background. The in-memory preferences
        // already show the new value.
        preference.edit().putInt(REVIEW_PREF_KEY, review).apply();
    }
}
