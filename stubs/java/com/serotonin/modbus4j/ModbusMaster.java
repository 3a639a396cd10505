// Small stand-in for the outside modbus4j library (not the library itself), written for this
// project so it builds without that library.
package com.serotonin.modbus4j;

import com.licheedev.modbus4android.param.SerialParam;
import com.serotonin.modbus4j.msg.ReadHoldingRegistersResponse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Modbus RTU master over a serial device opened as a plain file. Baud rate, parity and the other
 * line settings cannot be set from Java, so they are only kept in the SerialParam. Not
 * thread-safe on its own; ModbusWorker serializes the calls.
 */
public class ModbusMaster {
    private static final int READ_HOLDING_REGISTERS = 0x03;
    private static final int WRITE_SINGLE_REGISTER = 0x06;

    private final SerialParam param;
    private FileInputStream in;
    private FileOutputStream out;

    /**
     * Takes the SerialParam directly, unlike modbus4j, whose ModbusMaster is abstract and comes
     * from ModbusFactory.
     */
    public ModbusMaster(SerialParam param) {
        this.param = param;
    }

    public void init() throws IOException {
        in = new FileInputStream(param.getPath());
        try {
            out = new FileOutputStream(param.getPath());
        } catch (IOException e) {
            destroy();
            throw e;
        }
    }

    public void destroy() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
            // nothing useful to do when closing fails
        }
        in = null;
        out = null;
    }

    public ReadHoldingRegistersResponse readHoldingRegisters(int slaveId, int start, int len) throws IOException {
        if (len < 1 || len > 125) {
            throw new IllegalArgumentException("register count must be 1..125: " + len);
        }
        byte[] reply = transact(request(slaveId, READ_HOLDING_REGISTERS, start, len), 5 + 2 * len);
        if ((reply[2] & 0xff) != 2 * len) {
            throw new IOException("unexpected byte count " + (reply[2] & 0xff) + ", expected " + 2 * len);
        }
        byte[] data = new byte[2 * len];
        System.arraycopy(reply, 3, data, 0, data.length);
        return new ReadHoldingRegistersResponse(data);
    }

    public void writeRegister(int slaveId, int offset, int value) throws IOException {
        byte[] req = request(slaveId, WRITE_SINGLE_REGISTER, offset, value);
        byte[] reply = transact(req, 8);
        for (int i = 0; i < 8; i++) {
            if (reply[i] != req[i]) {
                throw new IOException("write reply does not echo the request");
            }
        }
    }

    private static byte[] request(int slaveId, int function, int first, int second) {
        if (first < 0 || first > 0xffff || second < 0 || second > 0xffff) {
            throw new IllegalArgumentException("address and value must be 0..65535");
        }
        byte[] frame = new byte[8];
        frame[0] = (byte) slaveId;
        frame[1] = (byte) function;
        frame[2] = (byte) (first >> 8);
        frame[3] = (byte) first;
        frame[4] = (byte) (second >> 8);
        frame[5] = (byte) second;
        int crc = crc16(frame, 6);
        frame[6] = (byte) crc;
        frame[7] = (byte) (crc >> 8);
        return frame;
    }

    /**
     * Sends the request and returns a checked normal reply of replyLength bytes. Timeouts, bad CRC
     * and a wrong slave or function are retried; a Modbus exception reply is not.
     */
    private byte[] transact(byte[] req, int replyLength) throws IOException {
        if (in == null) {
            throw new IOException("modbus master is not open");
        }
        IOException last = null;
        byte[] reply = null;
        for (int attempt = 0; attempt <= param.getRetries() && reply == null; attempt++) {
            try {
                reply = sendAndReceive(req, replyLength);
            } catch (IOException e) {
                last = e;
            }
        }
        if (reply == null) {
            throw last;
        }
        if ((reply[1] & 0x80) != 0) {
            throw new IOException("modbus exception reply, function 0x"
                    + Integer.toHexString(req[1]) + ", exception code " + (reply[2] & 0xff));
        }
        return reply;
    }

    private byte[] sendAndReceive(byte[] req, int replyLength) throws IOException {
        // Drop stale bytes, such as the tail of an earlier reply that came too late. A tty cannot
        // skip(), so they are read and thrown away.
        byte[] stale = new byte[256];
        for (int n = available(); n > 0; n = available()) {
            in.read(stale, 0, Math.min(n, stale.length));
        }
        if (ModbusConfig.isLogSend()) {
            System.out.println("modbus send: " + hex(req, req.length));
        }
        out.write(req);
        out.flush();

        long deadline = System.currentTimeMillis() + param.getTimeout();
        byte[] reply = new byte[replyLength];
        readFully(reply, 0, 2, deadline);
        int length = replyLength;
        if ((reply[1] & 0xff) == ((req[1] | 0x80) & 0xff)) {
            length = 5;
        }
        readFully(reply, 2, length - 2, deadline);
        if (ModbusConfig.isLogReceive()) {
            System.out.println("modbus receive: " + hex(reply, length));
        }
        int crc = crc16(reply, length - 2);
        if ((reply[length - 2] & 0xff) != (crc & 0xff) || (reply[length - 1] & 0xff) != (crc >> 8)) {
            throw new IOException("bad CRC in reply: " + hex(reply, length));
        }
        if (reply[0] != req[0]) {
            throw new IOException("reply from slave " + (reply[0] & 0xff) + ", expected " + (req[0] & 0xff));
        }
        if ((reply[1] & 0x7f) != req[1]) {
            throw new IOException("reply for function " + (reply[1] & 0xff) + ", expected " + req[1]);
        }
        return reply;
    }

    private int available() throws IOException {
        try {
            return in.available();
        } catch (IOException e) {
            // e.g. the device went away; the plain message ("Illegal seek") says little
            throw new IOException("cannot read " + param.getPath() + " (device gone?): " + e.getMessage(), e);
        }
    }

    /** Reads exactly len bytes, polling available() so a silent line cannot block forever. */
    private void readFully(byte[] buf, int off, int len, long deadline) throws IOException {
        int end = off + len;
        while (off < end) {
            int n = available();
            if (n > 0) {
                int r = in.read(buf, off, Math.min(n, end - off));
                if (r < 0) {
                    throw new IOException("serial port closed");
                }
                off += r;
            } else if (System.currentTimeMillis() >= deadline) {
                throw new IOException("timeout: no complete reply within " + param.getTimeout() + " ms from "
                        + param.getPath());
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while waiting for a reply", e);
                }
            }
        }
    }

    /** CRC-16/MODBUS: polynomial 0xA001 (reflected), initial value 0xFFFF. */
    static int crc16(byte[] data, int len) {
        int crc = 0xffff;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static String hex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X ", data[i] & 0xff));
        }
        return sb.toString().trim();
    }
}
