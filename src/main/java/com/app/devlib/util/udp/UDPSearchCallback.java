package com.app.devlib.util.udp;

import java.util.List;

/**
 * Reports how a UDP search ended, with the devices found.
 */
public interface UDPSearchCallback {
    /**
     * @param status 0 when boxes answered, -2 when none did
     */
    void onSearchedCallback(int status, List<UDPDevice> devices);
}
