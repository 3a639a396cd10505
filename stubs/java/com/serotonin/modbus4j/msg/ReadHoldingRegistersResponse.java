// Small stand-in for the outside modbus4j library (not the library itself), written for this
// project so it builds without that library.
package com.serotonin.modbus4j.msg;

public class ReadHoldingRegistersResponse {
    private final byte[] data;

    public ReadHoldingRegistersResponse(byte[] data) {
        this.data = data;
    }

    /** The raw register bytes, two per register, high byte first. */
    public byte[] getData() {
        return data;
    }
}
