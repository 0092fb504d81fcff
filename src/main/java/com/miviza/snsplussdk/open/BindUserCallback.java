/*
 * SdkDomain calls it after each bind: code 1 on success, 0 on failure.
 */
package com.miviza.snsplussdk.open;

public interface BindUserCallback {
    void onBindUserFinish(LoginUserResult loginUserResult);
}
