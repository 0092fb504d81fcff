/*
 * Reply to a purchase report: a session id, per-item purchase statuses and an error message.
 * JSONIC fills it through the setters named by the hints.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.arnx.jsonic.JSONHint;

/**
 * 課金レスポンスのデータ構造
 */
public class PurchaseResponse implements Serializable {
    private static final long serialVersionUID = 6180425913806537337L;
    private String sessionId;
    /**
     * One map per item, from product id to purchase status.
     */
    private ArrayList<HashMap<String, Integer>> purchaseStatuses;
    /**
     * Null when the reply carries no error.
     */
    private String errorMessage;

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
     * purchase_statuses
     */
    @JSONHint(name = "purchase_statuses")
    public ArrayList<HashMap<String, Integer>> getPurchaseStatuses() {
        return purchaseStatuses;
    }
    @JSONHint(name = "purchase_statuses")
    public void setPurchaseStatuses(ArrayList<HashMap<String, Integer>> purchaseStatuses) {
        this.purchaseStatuses = purchaseStatuses;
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
}
