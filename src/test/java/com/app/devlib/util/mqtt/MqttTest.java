/*
 * Tests the MQTT path against a real broker and against a server that never answers. The first
 * test starts mosquitto on port 18830, the port that Host.cloud stores, and signs in
 * automatically. A client acting as the box then publishes a state JSON on topic RAL0001 until the
 * home screen shows it. The second test checks two things against a socket that accepts and stays
 * silent. A MqttService destroyed right after creation makes no connection, and the live service's
 * connect never stalls the main looper's polls for 3 s or more.
 */
package com.app.devlib.util.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.ral.Host;
import com.app.ral.MainActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    /**
     * A new Host per test; its constructor creates and binds MqttService, and tearDown stops it
     * with the processes.
     */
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
        // An array, so the polling lambda can advance it.
        int[] tick = {0};
        // MqttService connects within its first 5 s round; until the topics are subscribed a push is lost
        assertTrue(host.screen(), host.runUntil(20000, () -> {
            // runUntil polls about every 10 ms, so this publishes about once a second, up to about
            // 20 times in 20 s. QoS 0 and no retain mean only pushes after subscription arrive.
            if (tick[0]++ % 100 == 0) {
                try {
                    box.publish("RAL0001", state.getBytes("UTF-8"), 0, false);
                } catch (Exception e) {
                    // BooleanSupplier cannot throw checked exceptions, so the publish failure is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            }
            return host.screen().contains("模式：ventilate　风速：highWind") && host.screen().contains("二氧化碳: 777ppm");
        }));
        box.disconnect();
    }

    @Test
    public void silentBrokerHoldsNoScreenAndADestroyedServiceStopsConnecting() throws Exception {
        ScheduledExecutorService closer = Executors.newSingleThreadScheduledExecutor();
        List<Socket> connections = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; closing the socket at the end of the try makes
        // accept throw and ends the thread.
        try (ServerSocket silent = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket connection = silent.accept();
                        connections.add(connection);
                        // unanswered for 2 s, so a connect waits that long, then dropped
                        closer.schedule(() -> {
                            connection.close();
                            return null;
                        }, 2, TimeUnit.SECONDS);
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            host.seed("mqtt_server", "tcp://127.0.0.1:" + silent.getLocalPort());
            MqttBiz.getInstance().updateMqttParams("demo_mqtt", "secret");
            ServiceController<MqttService> destroyed = Robolectric.buildService(MqttService.class).create();
            destroyed.get().setIGetMessageCallBack(MqttBiz.getInstance());
            destroyed.destroy();
            ServiceController<MqttService> live = Robolectric.buildService(MqttService.class).create();
            live.get().setIGetMessageCallBack(MqttBiz.getInstance());
            // last and longest record the longest gap between polls; a blocking connect on the
            // main looper would show up here.
            long[] last = {System.nanoTime()}, longest = {0};
            BooleanSupplier connected = () -> {
                longest[0] = Math.max(longest[0], System.nanoTime() - last[0]);
                last[0] = System.nanoTime();
                return !connections.isEmpty();
            };
            // both services would connect 5 s after they start, at the same moment
            assertTrue(host.runUntil(8000, connected));
            // Waits up to 500 ms more and stops early only if a second connection appears.
            host.runUntil(500, () -> connected.getAsBoolean() && connections.size() > 1);
            // Exactly one connection shows the destroyed service never connected.
            assertEquals(1, connections.size());
            // For example, a 2.1 s gap gives "2100 ms" and passes, while 3.2 s fails.
            assertTrue(longest[0] / 1000000 + " ms", longest[0] < 3000000000L);
            live.destroy();
        } finally {
            // By default, shutdown still runs the closes already scheduled.
            closer.shutdown();
        }
    }
}
