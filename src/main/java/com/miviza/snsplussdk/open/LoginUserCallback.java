/*
 * SdkDomain calls it after each login: code 1 on success, 0 on failure.
 */
package com.miviza.snsplussdk.open;

public interface LoginUserCallback {
    void onLoginUserFinish(LoginUserResult loginUserResult);
}
