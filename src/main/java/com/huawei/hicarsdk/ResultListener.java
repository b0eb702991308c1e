package com.huawei.hicarsdk;

/**
 * Tells the caller whether an asynchronous step, such as the library's init, succeeded.
 */
public interface ResultListener {
    void onExecutionResult(boolean isSuccess);
}
