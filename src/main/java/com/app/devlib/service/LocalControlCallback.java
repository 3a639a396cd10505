/*
 * Reports whether a local control command succeeded, with a message.
 */
package com.app.devlib.service;

public interface LocalControlCallback {
    void onControlCallback(boolean success, String msg);
}
