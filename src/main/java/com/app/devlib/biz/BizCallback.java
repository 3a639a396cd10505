package com.app.devlib.biz;

/**
 * The answer of a cloud call, on the main thread: status 0 is success.
 */
public interface BizCallback<T> {
    /**
     * Any other status is -1 or the server's own code.
     */
    void onResult(int status, String msg, T result);
}
