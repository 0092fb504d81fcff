/*
 * Body of a purchase report to the game API: the app version, the signed-in user and session, the
 * purchase data with its signature, and a retry count. Every field has a JSONIC hint naming its
 * snake-case key.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

/**
 * 課金リクエストのデータ構造
 */
public class PurchaseRequest implements Serializable {
    private static final long serialVersionUID = -2247920468431975330L;
    /**
     * Both int fields read 0 until set, so an unset version or retry count still goes out as 0.
     */
    private int appVersion;
    private String userName;
    private String sessionId;
    /**
     * The purchase JSON exactly as the billing service gave it, since the signature covers it.
     */
    private String signedData;
    /**
     * Signature the billing service issued over signedData. A change to either string breaks the
     * pair.
     */
    private String signature;
    private int retryCount;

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
     * session_id
     */
    @JSONHint(name = "session_id")
    public String getSessionId() {
        return sessionId;
    }
    @JSONHint(name = "session_id")
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * signed_data
     */
    @JSONHint(name = "signed_data")
    public String getSignedData() {
        return signedData;
    }
    /**
     * Store the value exactly as received. JSONIC escapes it as a JSON string, and it comes out
     * unchanged once the server decodes it.
     */
    @JSONHint(name = "signed_data")
    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }

    /**
     * signature
     */
    @JSONHint(name = "signature")
    public String getSignature() {
        return signature;
    }
    @JSONHint(name = "signature")
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * retry_count
     */
    @JSONHint(name = "retry_count")
    public int getRetryCount() {
        return retryCount;
    }
    @JSONHint(name = "retry_count")
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
