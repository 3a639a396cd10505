/*
 * Bridges MqttService to the app. open binds the service, and once it is bound this singleton
 * becomes the service's callback. subscribeTopics subscribes the boxes given through setBoxs. A
 * connect broadcasts the selected box's status, and a message on that box's topic is parsed and
 * posted on EventBus.
 */
package com.app.devlib.util.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.BoxBean;
import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds MqttService, subscribes the boxes' topics and hands their pushes on.
 */
public class MqttBiz implements IMqttCallBack {
    private static final MqttBiz instance = new MqttBiz();
    private List<BoxBean> boxs = new ArrayList<>();
    private MqttService service;
    private Context context;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MqttService.CustomBinder) binder).getService();
            service.setIGetMessageCallBack(MqttBiz.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static MqttBiz getInstance() {
        return instance;
    }

    public MqttBiz setBoxs(List<BoxBean> boxs) {
        this.boxs = boxs;
        return this;
    }

    public boolean open(Context context) {
        this.context = context;
        // The bindService result is kept, so close unbinds only a binding that was actually made.
        bound = context.bindService(new Intent(context, MqttService.class), connection, Context.BIND_AUTO_CREATE);
        return bound;
    }

    public void close() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // Cleared even when never bound, so later subscribeTopics calls do nothing.
        service = null;
    }

    /**
     * The credentials that MqttService connects with.
     */
    public void updateMqttParams(String username, String secret) {
        MqttService.userName = username;
        MqttService.passWord = secret;
    }

    /**
     * One topic per box, its deviceNo.
     */
    public void subscribeTopics() {
        // Before binding completes or after close, service is null and nothing is subscribed; call
        // again once connected.
        if (service != null) {
            for (BoxBean box : boxs) {
                service.subscribeTopic(box.deviceNo);
            }
        }
    }

    @Override
    public void onConnectSuccess(MqttService service, boolean reconnect) {
        int status = 0;
        for (BoxBean box : boxs) {
            // The last box matching the selected device number wins; with no match, status stays
            // 0. The equals call requires each box to have a device number.
            if (box.deviceNo.equals(App.selectBoxDeviceNo)) {
                status = box.status;
            }
        }
        // Sent through the local broadcast manager, so only receivers in this app get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.app.ral.CHANGE_BOX_ACTION").putExtra("status", status));
    }

    @Override
    public void onConnectLost() {
        XLog.i("mqtt connection lost, MqttService reconnects while the app is in the foreground");
    }

    /**
     * A box's topic carries its state; the selected box's goes to the home page.
     */
    @Override
    public void onRecMessage(String topic, String message) {
        // Pushes from other boxes are dropped, since each topic is a box's deviceNo as subscribed
        // above.
        if (topic.equals(App.selectBoxDeviceNo)) {
            try {
                EventBus.getDefault().post(BoxBiz.parseSystemState(new JSONObject(message)));
            } catch (JSONException e) {
                // A malformed payload is logged and skipped.
                XLog.e("bad state on topic " + topic, e);
            }
        }
    }
}
