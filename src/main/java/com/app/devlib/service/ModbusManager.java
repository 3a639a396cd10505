package com.app.devlib.service;

import com.licheedev.modbus4android.ModbusWorker;

/**
 * The one Modbus master of the app.
 */
public class ModbusManager extends ModbusWorker {
    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    private static final ModbusManager instance = new ModbusManager();

    private ModbusManager() {
    }

    public static ModbusManager get() {
        return instance;
    }
}
