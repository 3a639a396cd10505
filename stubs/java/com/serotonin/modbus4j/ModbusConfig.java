// Small stand-in for the outside modbus4j library (not the library itself), written for this
// project so it builds without that library.
package com.serotonin.modbus4j;

public class ModbusConfig {
    private static volatile boolean logSend;
    private static volatile boolean logReceive;

    /** When enabled, the master prints the frames it sends and/or receives in hex. */
    public static void setEnableDataLog(boolean send, boolean receive) {
        logSend = send;
        logReceive = receive;
    }

    static boolean isLogSend() {
        return logSend;
    }

    static boolean isLogReceive() {
        return logReceive;
    }
}
