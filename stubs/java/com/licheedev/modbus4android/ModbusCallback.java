// Small stand-in for the outside modbus4android library (not the library itself), written for
// this project so it builds without that library.
package com.licheedev.modbus4android;

public interface ModbusCallback<T> {
    void onSuccess(T t);

    void onFailure(Throwable tr);

    void onFinally();
}
