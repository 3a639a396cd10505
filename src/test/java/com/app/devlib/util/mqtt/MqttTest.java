package com.app.devlib.util.mqtt;

import static org.junit.Assert.assertTrue;

import com.app.ral.Host;
import com.app.ral.MainActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void pushOnTheSelectedBoxTopicShowsOnHome() throws Exception {
        host.run("running", "mosquitto", "-p", "18830");
        host.autoSignIn();
        assertTrue(host.runUntil(5000, () -> host.current instanceof MainActivity));
        MqttClient box = new MqttClient("tcp://127.0.0.1:18830", "box-RAL0001", new MemoryPersistence());
        box.connect();
        String state = "{\"systemSwitch\":true,\"mode\":\"ventilate\",\"fanSpeed\":\"highWind\",\"scene\":\"leaveHome\","
                + "\"airQualitys\":[{\"key\":\"co2\",\"name\":\"二氧化碳\",\"value\":\"777\",\"unit\":\"ppm\"}]}";
        int[] tick = {0};
        // MqttService connects within its first 5 s round; until the topics are subscribed a push is lost
        assertTrue(host.screen(), host.runUntil(20000, () -> {
            if (tick[0]++ % 100 == 0) {
                try {
                    box.publish("RAL0001", state.getBytes("UTF-8"), 0, false);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return host.screen().contains("模式：ventilate　风速：highWind") && host.screen().contains("二氧化碳: 777ppm");
        }));
        box.disconnect();
    }
}
