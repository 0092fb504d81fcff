/*
 * Envelope for a game API call with one field. JSONIC reads the hints on both accessors, so the
 * getter and the setter must name the same key, "request".
 */
package com.galratix.games.oshirore.gpcommon;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

/**
 * リクエストの共通データ構造
 * The inner request travels as a JSON string.
 */
public class OshiroRequest implements Serializable {
    private static final long serialVersionUID = 2760137826593641520L;
    private String request;

    /**
     * request
     */
    @JSONHint(name = "request")
    public String getRequest() {
        return request;
    }
    /**
     * Keep this hint equal to the getter's, or decoding would look for another key.
     */
    @JSONHint(name = "request")
    public void setRequest(String request) {
        this.request = request;
    }
}
