/*
 * Body of a sign-up call. It carries only the app version, which JSONIC encodes under
 * "app_version" as the hints on its getter and setter say.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

/**
 * サインアップリクエストのデータ構造
 */
public class SignUpRequest implements Serializable {
    private static final long serialVersionUID = 5113950125867519712L;
    private int appVersion;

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
}
