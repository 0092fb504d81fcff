package com.miviza.snsplussdk.open;

/**
 * Told when the SDK init has finished: {"status":"init_success","device_id":...}.
 */
public interface SnsSdkInitObsv {
    void onInitFinish(String result);
}
