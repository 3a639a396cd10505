// Small stand-in for the outside modbus4android library (not the library itself), written for
// this project so it builds without that library.
package com.licheedev.modbus4android;

import com.licheedev.modbus4android.param.SerialParam;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.msg.ReadHoldingRegistersResponse;

import java.io.IOException;

/**
 * Holds one RTU master and runs requests on it. All calls are synchronized, so requests from
 * different threads go over the port one at a time.
 */
public class ModbusWorker {
    private ModbusMaster master;

    protected ModbusWorker() {
    }

    /** Opens a master on param's path, then calls onSuccess or onFailure, then onFinally. */
    public void init(SerialParam param, ModbusCallback<ModbusMaster> callback) {
        // Opens and calls back on the caller's thread; modbus4android opens in the background and
        // calls back on the main thread.
        ModbusMaster opened = null;
        Exception error = null;
        synchronized (this) {
            closeModbusMaster();
            try {
                ModbusMaster m = new ModbusMaster(param);
                m.init();
                master = m;
                opened = m;
            } catch (Exception e) {
                error = e;
            }
        }
        // Callbacks run outside the lock so they may call back into this worker.
        try {
            if (opened != null) {
                callback.onSuccess(opened);
            } else {
                callback.onFailure(error);
            }
        } finally {
            callback.onFinally();
        }
    }

    public synchronized void closeModbusMaster() {
        if (master != null) {
            master.destroy();
            master = null;
        }
    }

    public synchronized ReadHoldingRegistersResponse syncReadHoldingRegisters(int slaveId, int start, int len)
            throws IOException {
        return openMaster().readHoldingRegisters(slaveId, start, len);
    }

    public synchronized void syncWriteSingleRegister(int slaveId, int offset, int value) throws IOException {
        openMaster().writeRegister(slaveId, offset, value);
    }

    private ModbusMaster openMaster() throws IOException {
        if (master == null) {
            throw new IOException("modbus master is not open");
        }
        return master;
    }
}
