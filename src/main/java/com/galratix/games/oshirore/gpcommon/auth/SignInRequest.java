/*
 * Request body for the sign-in call, encoded by JSONIC inside SignInTask. The JSONHint annotations
 * set the wire keys device_id, app_version, user_name, password and item_num; loid and token have
 * no hint and keep JSONIC's default property names. Getter and setter of each hinted property
 * carry the same hint, so encoding and decoding use one key.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

/**
 * リクエストのデータ構造
 */
public class SignInRequest implements Serializable {
	private static final long serialVersionUID = -1309114970839109360L;
    /**
     * Unset strings stay null and ints stay 0; the shown callers fill only app version, user name,
     * password and item number.
     */
    private String loid;
    private int appVersion;
    private String token;
    private String userName;
    private String password;
    private String deviceId;

    /**
     * Taken from the caller of AuthManager.signIn; the sign-in chained after sign-up always sends
     * 0.
     */
    private int itemNum;


    /**
     * LOID
     */
    public String getLoid() {
        return loid;
    }

    /**
     * LOID
     */
    public void setLoid(String loid) {
        this.loid = loid;
    }

    /**
     * device_id
     */
    @JSONHint(name = "device_id")
    public String getDeviceId() {
        return deviceId;
    }
    @JSONHint(name = "device_id")
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * token
     */
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * app_version
     */
    @JSONHint(name = "app_version")
    public int getAppVersion() {
        return appVersion;
    }
    @JSONHint(name = "app_version")
    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * user_name
     */
    @JSONHint(name = "user_name")
    public String getUserName() {
        return userName;
    }
    @JSONHint(name = "user_name")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * password
     */
    @JSONHint(name = "password")
    public String getPassword() {
        return password;
    }
    @JSONHint(name = "password")
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * item_num
     */
    @JSONHint(name = "item_num")
    public int getItemNum() {
        return itemNum;
    }
    @JSONHint(name = "item_num")
    public void setItemNum(int itemNum) {
        this.itemNum = itemNum;
    }
}
