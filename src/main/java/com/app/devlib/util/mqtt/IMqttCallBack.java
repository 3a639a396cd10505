/*
 * The callbacks that MqttService gives for a connect, a lost connection and each message.
 */
package com.app.devlib.util.mqtt;

public interface IMqttCallBack {
    void onConnectSuccess(MqttService service, boolean reconnect);

    void onConnectLost();

    void onRecMessage(String topic, String message);
}
