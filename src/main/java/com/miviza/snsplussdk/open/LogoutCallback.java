/*
 * SdkDomain calls it after each logout with a status string and a message.
 */
package com.miviza.snsplussdk.open;

public interface LogoutCallback {
    void onExitFinish(String result, String msg);
}
