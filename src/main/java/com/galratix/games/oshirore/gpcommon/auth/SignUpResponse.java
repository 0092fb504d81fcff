/*
 * Reply to a sign-up. JSONIC decodes it from the keys result, user_name and password through the
 * public setters.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

/**
 * サインアップレスポンスのデータ構造
 */
public class SignUpResponse implements Serializable {
    private static final long serialVersionUID = 1940336371553125870L;

    /**
     * SignUpTask treats only the exact string "1" as success.
     */
    private String result;
    /**
     * Credentials the server sends back. Each stays null if the reply lacks its key.
     */
    private String userName;
    private String password;

    /**
     * result
     */
    @JSONHint(name = "result")
    String getResult() {
        return result;
    }
    @JSONHint(name = "result")
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * user_name
     */
    @JSONHint(name = "user_name")
    String getUserName() {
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
    String getPassword() {
        return password;
    }
    @JSONHint(name = "password")
    public void setPassword(String password) {
        this.password = password;
    }
}
