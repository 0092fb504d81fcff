package com.miviza.snsplussdk.open;

/**
 * Result of a login or bind. Error code 1 is success. LOID is the login type the account was made
 * with: "4" for a guest account, still "4" after it is bound.
 */
public class LoginUserResult {
    private final int mErrCode;
    private final String mErrMsg;
    private final String userID;
    private final String loid;
    private final String token;
    private final String openId;

    public LoginUserResult(int errCode, String errMsg, String userID, String loid, String token, String openId) {
        this.mErrCode = errCode;
        this.mErrMsg = errMsg;
        this.userID = userID;
        this.loid = loid;
        this.token = token;
        this.openId = openId;
    }

    public int getmErrCode() {
        return mErrCode;
    }

    public String getmErrMsg() {
        return mErrMsg;
    }

    public String getUserID() {
        return userID;
    }

    public String getLOID() {
        return loid;
    }

    public String getToken() {
        return token;
    }

    public String getOpenId() {
        return openId;
    }
}
