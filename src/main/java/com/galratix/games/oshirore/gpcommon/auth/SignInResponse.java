/*
 * Decoded sign-in reply, filled by JSONIC through the public setters from the inner response
 * string. The getters for user name, user ID, session ID and environment are package-private, so
 * only classes in this package, such as SignInTask, read them. SignInTask treats a result of "1"
 * as success and then copies those values into AuthDataManager.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

/**
 * レスポンスのデータ構造
 */
public class SignInResponse implements Serializable {
    private static final long serialVersionUID = -7875902292128534204L;

    /**
     * Compared as the string "1"; any other value, including null when the key is missing, counts
     * as a failed attempt.
     */
    private String result;
    /**
     * Filled from the user_name key and handed to AuthDataManager as the plain-text user name,
     * kept apart from the stored credential.
     */
    private String userName;
    private String userId;
    private String sessionId;
    private String environment;
    /**
     * A value of 1 makes SignInTask send the registration event; stays 0 when the key is absent.
     */
    private int firstLogin;
    private String errorMessage;

    /**
     * result
     */
    @JSONHint(name = "result")
    public String getResult() {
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
    String getPlainTextUserName() {
        return userName;
    }

    @JSONHint(name = "user_name")
    public void setPlainTextUserName(String userName) {
        this.userName = userName;
    }

    /**
     * user_id
     */
    @JSONHint(name = "user_id")
    String getUserId() {
        return userId;
    }

    @JSONHint(name = "user_id")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * session_id
     */
    @JSONHint(name = "session_id")
    String getSessionId() {
        return sessionId;
    }

    @JSONHint(name = "session_id")
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * environment
     */
    @JSONHint(name = "environment")
    String getEnvironment() {
        return environment;
    }

    @JSONHint(name = "environment")
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * error_message
     */
    @JSONHint(name = "error_message")
    public String getErrorMessage() {
        return errorMessage;
    }

    @JSONHint(name = "error_message")
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * first_login
     */
    @JSONHint(name = "first_login")
    public int getFirstLogin() {
        return firstLogin;
    }

    @JSONHint(name = "first_login")
    public void setFirstLogin(int firstLogin) {
        this.firstLogin = firstLogin;
    }
}
