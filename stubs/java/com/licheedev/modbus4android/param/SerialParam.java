// Small stand-in for the outside modbus4android library (not the library itself), written for
// this project so it builds without that library.
package com.licheedev.modbus4android.param;

/**
 * Serial port settings. Only the path, timeout and retries are used: the line settings (baud
 * rate, data bits, parity, stop bits) can't be set from Java on a device opened as a file.
 */
public class SerialParam {
    private final String path;
    private int timeout = 1000;
    private int retries = 0;

    private SerialParam(String path) {
        this.path = path;
    }

    /**
     * Drops baudRate, unlike modbus4android's SerialParam, which keeps it to open the port.
     */
    public static SerialParam create(String path, int baudRate) {
        return new SerialParam(path);
    }

    public SerialParam setDataBits(int dataBits) {
        return this;
    }

    public SerialParam setParity(int parity) {
        return this;
    }

    public SerialParam setStopBits(int stopBits) {
        return this;
    }

    /** Reply timeout in milliseconds. */
    public SerialParam setTimeout(int millis) {
        this.timeout = millis;
        return this;
    }

    public SerialParam setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public String getPath() {
        return path;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetries() {
        return retries;
    }
}
