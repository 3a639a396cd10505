// Small stand-in for the outside modbus4android library (not the library itself), written for
// this project so it builds without that library.
package com.licheedev.modbus4android.param;

/** Serial port settings. Only the path, timeout and retries are used; the rest are just kept. */
public class SerialParam {
    private final String path;
    private final int baudRate;
    private int dataBits = 8;
    private int parity = 0;
    private int stopBits = 1;
    private int timeout = 1000;
    private int retries = 0;

    private SerialParam(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    public static SerialParam create(String path, int baudRate) {
        return new SerialParam(path, baudRate);
    }

    public SerialParam setDataBits(int dataBits) {
        this.dataBits = dataBits;
        return this;
    }

    public SerialParam setParity(int parity) {
        this.parity = parity;
        return this;
    }

    public SerialParam setStopBits(int stopBits) {
        this.stopBits = stopBits;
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

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getParity() {
        return parity;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetries() {
        return retries;
    }
}
