/*
 * Fetches a box list, a box's state and its areas from the cloud with GET calls, and turns each
 * JSON answer into model beans. Every request builds its address with SystemBiz.url and gets its
 * answer through SystemBiz.listener, which runs the lambda on the data only when the code is 0. A
 * JSONException thrown inside, such as from a missing required key, turns the whole answer into
 * status -1. parseSystemState is shared with MqttBiz, which feeds it the payload pushed on a box's
 * topic.
 */
package com.app.devlib.biz;

import android.content.Context;
import android.net.Uri;

import com.app.devlib.app.App;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.util.retrofit.ApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxBiz {

    /**
     * The user's boxes; the first one is selected when none is.
     */
    public static void getBoxs(Context context, BizCallback<List<BoxBean>> callback) {
        // getString makes deviceNo required; name and status fall back to "" and 0 when absent.
        ApiRequest.getInstace().getCall(context, SystemBiz.url("box/list"), SystemBiz.listener(callback, json -> {
            JSONArray data = json.getJSONArray("data");
            List<BoxBean> boxs = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                BoxBean box = new BoxBean();
                box.deviceNo = object.getString("deviceNo");
                box.name = object.optString("name");
                box.status = object.optInt("status");
                boxs.add(box);
            }
            // Fills the selection only when none exists, so a box picked earlier survives a
            // reload; an empty list leaves it null.
            if (App.selectBoxDeviceNo == null && !boxs.isEmpty()) {
                App.selectBoxDeviceNo = boxs.get(0).deviceNo;
            }
            return boxs;
        }));
    }

    public static void getSystemState(Context context, String deviceNo, BizCallback<SystemStateBean> callback) {
        // Uri.encode escapes the device number, so characters such as & or spaces cannot break the
        // query string.
        ApiRequest.getInstace().getCall(context, SystemBiz.url("box/state?deviceNo=" + Uri.encode(deviceNo)),
                SystemBiz.listener(callback, json -> parseSystemState(json.getJSONObject("data"))));
    }

    /**
     * A box's areas, each with its panels in list.
     */
    public static void getAreas(Context context, String deviceNo, BizCallback<List<AreaGroupBean>> callback) {
        ApiRequest.getInstace().getCall(context, SystemBiz.url("box/areas?deviceNo=" + Uri.encode(deviceNo)),
                SystemBiz.listener(callback, json -> {
                    JSONArray data = json.getJSONArray("data");
                    List<AreaGroupBean> areas = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        // Areas get positional ids 1, 2, 3… from their index, while panels below
                        // take the deviceId from the answer.
                        AreaGroupBean area = new AreaGroupBean(i + 1, object.getString("name"));
                        area.areaName = area.name;
                        JSONArray panels = object.getJSONArray("list");
                        for (int j = 0; j < panels.length(); j++) {
                            JSONObject item = panels.getJSONObject(j);
                            AreaGroupBean panel = new AreaGroupBean(item.getInt("deviceId"), item.getString("name"));
                            panel.deviceNo = item.getString("deviceNo");
                            panel.temperature = item.optString("temperature");
                            panel.humidity = item.optString("humidity");
                            panel.power = item.optBoolean("power");
                            // Each panel keeps its area's name, so a panel used outside its area's
                            // list still knows which area it belongs to.
                            panel.areaName = area.name;
                            area.list.add(panel);
                        }
                        areas.add(area);
                    }
                    return areas;
                }));
    }

    /**
     * A box's state as the cloud's state call and the box's MQTT topic carry it.
     */
    public static SystemStateBean parseSystemState(JSONObject data) throws JSONException {
        SystemStateBean state = new SystemStateBean();
        state.systemSwitch = data.getBoolean("systemSwitch");
        state.mode = data.getString("mode");
        state.fanSpeed = data.getString("fanSpeed");
        // scene falls back to "default"; systemSwitch, mode and fanSpeed are required and throw
        // when missing.
        state.scene = data.optString("scene", "default");
        JSONArray airs = data.optJSONArray("airQualitys");
        // A missing airQualitys array leaves the list empty instead of failing.
        for (int i = 0; airs != null && i < airs.length(); i++) {
            JSONObject object = airs.getJSONObject(i);
            AirQualityBean air = new AirQualityBean();
            air.key = object.getString("key");
            air.name = object.optString("name");
            air.value = object.optString("value");
            air.unit = object.optString("unit");
            state.airQualitys.add(air);
        }
        return state;
    }
}
