/*
 * Keeps one Paho MQTT client connected to the broker whose URI is stored in shared preferences,
 * signing in with the static userName and passWord. A one-thread scheduler checks the state every
 * 10 seconds. When a connect is needed it posts an empty message to a handler on its own
 * HandlerThread, which closes any old client and builds and connects a new one, so each teardown
 * and connect runs in turn on that thread. The first connect comes on the first tick after a
 * callback is registered; later ones come only when the network is up, the app is in the
 * foreground and the client has dropped. Broker events and messages come back through
 * RMqttCallback to the registered IMqttCallBack, and a bound caller reaches the service through
 * CustomBinder.
 */
package com.app.devlib.util.mqtt;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.app.devlib.app.App;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.elvishew.xlog.XLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttService extends Service {
    public static final String TAG = "MqttService";
    public static String passWord;
    public static String userName ;
    // replaced on the init thread and read on the scheduler's and the callers' threads
    private volatile MqttClient client;
    /**
     * Set by the bound caller; it gates the first connect in startTask and receives connection and
     * message events.
     */
    private IMqttCallBack mIMqttCallBack;
    private ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);

    /**
     * Message store handed to every client this service creates.
     */
    MemoryPersistence persistence = new MemoryPersistence();
    /**
     * Set on the first tick that finds a callback, so the first connect is asked for only once;
     * later reconnects come from the disconnected check.
     */
    boolean isInit = false;

    @Override
    public void onCreate() {
        super.onCreate();
        startTask();
    }

    private void startTask() {
        // Runs 5 seconds after onCreate, then 10 seconds after each run ends; a callback
        // registered about 7 seconds after onCreate is seen on the tick near 15 seconds, which
        // asks for the first connect.
        Runnable runnable = () -> {
            // Local copy so a reinit on the handler thread cannot swap or null the client between
            // the checks below.
            MqttClient client = this.client;
            XLog.i("startTask isConnectIsNormal()->" + isConnectIsNormal() + " isAppForeground->" + Utils.isAppForeground(MqttService.this) + " isConnected->" + (client == null ? "null" : client.isConnected()));
            if (isConnectIsNormal() && Utils.isAppForeground(MqttService.this)) {
                // A null client is skipped; before the first init the isInit branch below starts
                // the connection instead.
                if (client != null && !client.isConnected()) {
                    XLog.i("app in foreground and client disconnected");
                    // The message carries no data; any message makes the handler tear down and
                    // rebuild the client.
                    Message message = new Message();
                    handler.sendMessage(message);
                }
            }

            if (mIMqttCallBack != null && !isInit) {
                isInit = true;
                Message message = new Message();
                handler.sendMessage(message);
            }
        };
        pool.scheduleWithFixedDelay(runnable, 5, 10, TimeUnit.SECONDS);
    }

    // init() waits for the broker, so it runs on its own thread and not on the main one
    private final HandlerThread initThread = new HandlerThread(TAG);

    {
        // Instance initializers run in textual order, so the thread is started before the handler
        // field below asks for its looper; placing the handler above this block would break
        // construction.
        initThread.start();
    }

    /**
     * Messages are handled one at a time on initThread, so several queued ticks give several
     * rebuilds in turn, never at once.
     */
    private final Handler handler = new Handler(initThread.getLooper()) {
        public void handleMessage(Message msg) {
            XLog.i("release old client and reinit new mqtt client");
            try {
                if (client != null) {
                    if (client.isConnected()) {
                        client.disconnect();
                    }
                    client.close();
                    // Cleared before init so that, if a new client cannot be built, callers see
                    // null rather than a closed client.
                    client = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                XLog.e("release old client failure, exception->", e);
            }

            init();
        }
    };


    private void init() {
        XLog.i("start init mqtt client username->" + userName);
        try {
            // The broker URI comes from the mqtt_server preference, with a built-in default; the
            // client id joins the app version name and App.androidId.
            client = new MqttClient(SharedPrefUtils.obtainData(this, "mqtt_server", "tcp://203.0.113.10:1883"), "mqttandroid_" + ApiRequest.obtainCurrentVersion(this) + "_" + App.androidId, persistence);
            final MqttConnectOptions options = new MqttConnectOptions();
            // The callback is set before connecting so connectComplete for this connect reaches
            // it.
            client.setCallback(new RMqttCallback(this));
            // With a clean session the broker keeps no subscriptions across connects, and with
            // automatic reconnect off, reconnection is left to the scheduled check.
            options.setCleanSession(true);
            options.setAutomaticReconnect(false);
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(30);
            options.setUserName(userName);
            options.setPassword(passWord.toCharArray());
            // Blocks this thread until the broker answers or the 10-second timeout passes; on
            // failure the client stays created but unconnected, and a later foreground tick
            // replaces it.
            client.connectWithResult(options);
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "client connect failure", e);
            XLog.e("init mqtt client failure, exception->", e);
        }
    }

    /**
     * Subscribes at QoS 0; does nothing while no client exists, and errors are only printed, so
     * the caller gets no sign of failure.
     */
    public void subscribeTopic(String topic) {
        MqttClient client = this.client;
        if (client != null) {
            try {
                client.subscribe(topic, 0);
                XLog.i("subscribeTopic topic->"+topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as subscribeTopic: local copy, no-op on null, exceptions printed only.
     */
    public void unSubscribeTopic(String topic) {
        MqttClient client = this.client;
        if (client != null) {
            try {
                client.unsubscribe(topic);
                XLog.i("unSubscribeTopic topic->"+topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    public class CustomBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CustomBinder();
    }

    /**
     * Registering a callback is what starts the first connect, on the next scheduler tick.
     */
    public void setIGetMessageCallBack(IMqttCallBack iMqttCallBack) {
        this.mIMqttCallBack = iMqttCallBack;
    }

    /**
     * Paho calls these methods on its own thread, so IMqttCallBack is called off the main thread.
     */
    public class RMqttCallback implements MqttCallbackExtended {

        private final MqttService service;

        public RMqttCallback(MqttService service) {
            this.service = service;
        }

        @Override
        public void connectionLost(Throwable cause) {
            XLog.i("connect mqtt lost");
            if (mIMqttCallBack != null) {
                mIMqttCallBack.onConnectLost();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            if (mIMqttCallBack != null) {
                mIMqttCallBack.onRecMessage(topic, message.toString());
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            XLog.i("delivery Complete");
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            XLog.i("connect mqtt complete");
            if (mIMqttCallBack != null) {
                // Passes the service and false whatever the reconnect flag says.
                mIMqttCallBack.onConnectSuccess(service, false);
            }
        }

    }


    private boolean isConnectIsNormal() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself available.
        return activeNetInfo != null && activeNetInfo.isAvailable();
    }

    @Override
    public void onDestroy() {
        XLog.i("destroy mqttservice");
        stopSelf();
        // The scheduler and init thread stop before the client closes, so no rebuild begins during
        // the teardown.
        pool.shutdown();
        initThread.quit();
        if(client != null){
            try {
                // Cleared first so events from here on are no longer forwarded.
                mIMqttCallBack = null;
                if (client.isConnected()) {
                    client.disconnect();
                }
                client.close();
                client = null;
                pool = null;
            } catch (Exception e) {
                e.printStackTrace();
                XLog.e("release mqttservice failure, exception->", e);
            }

        }
        super.onDestroy();
    }



}
