/*
 * Envelope of a game API reply with one field. The hints on both accessors bind it to the key
 * "response", so JSONIC decodes and encodes it under the same name.
 */
package com.galratix.games.oshirore.gpcommon;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

/**
 * レスポンスの共通データ構造
 * The inner reply travels as a JSON string.
 */
public class OshiroResponse implements Serializable {
    private static final long serialVersionUID = -3408151734052936614L;
    /**
     * Stays null when a reply lacks the key, because the setter is never called.
     */
    private String response;

    /**
     * response
     */
    @JSONHint(name = "response")
    public String getResponse() {
        return response;
    }
    @JSONHint(name = "response")
    public void setResponse(String response) {
        this.response = response;
    }
}
