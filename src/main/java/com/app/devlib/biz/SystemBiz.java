/*
 * Wraps ApiRequest answers for the cloud calls. url prefixes a path with the base URL. listener
 * turns a raw answer into one callback carrying a status, a message and a parsed result, and every
 * cloud call in this code routes through it.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.models.AppConfigBean;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.retrofit.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemBiz {

    public interface DataParser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Returns null instead of throwing for null or malformed text; listener treats that as a
     * failed answer.
     */
    public static JSONObject getJSONObject(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hands an answer {"code":0,"msg":"..","data":..} to the callback, parsed by the parser. A
     * call that failed, or an answer that isn't JSON, gives status -1 and no result.
     */
    static <T> ApiRequest.OnResponeListener listener(BizCallback<T> callback, DataParser<T> parser) {
        return new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String value) {
                callback.onResult(-1, value, null);
            }

            @Override
            public void onSuccess(int code, String value) {
                JSONObject json = getJSONObject(value);
                if (json == null) {
                    callback.onResult(-1, value, null);
                    return;
                }
                // A missing or null code reads as 0 and so counts as success; any other code skips
                // parsing and is passed on as the status.
                int status = JsonUtils.validIntIsNull(json, "code");
                T result = null;
                if (status == 0) {
                    try {
                        // Example: {"code":0,"data":{…}} runs the parser, while
                        // {"code":3,"msg":"denied"} gives status 3, msg "denied" and a null
                        // result.
                        result = parser.parse(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure still forwards the answer's msg, but with status -1 and
                        // no result.
                        status = -1;
                    }
                }
                callback.onResult(status, JsonUtils.validStringIsNull(json, "msg"), result);
            }
        };
    }

    static String url(String path) {
        return ApiRequest.getInstace().baseUrl + path;
    }

    public static void getAppConfig(Context context, BizCallback<AppConfigBean> callback) {
        ApiRequest.getInstace().getCall(context, url("app/config"), false, null, listener(callback, json -> {
            AppConfigBean bean = new AppConfigBean();
            // Keeps the whole data object as it is; its keys are read later.
            bean.appConf = json.getJSONObject("data");
            return bean;
        }));
    }

    public static void appVersion(Context context, BizCallback<AppVersionBean> callback) {
        ApiRequest.getInstace().getCall(context, url("app/version"), false, null, listener(callback, json -> {
            JSONObject data = json.getJSONObject("data");
            AppVersionBean bean = new AppVersionBean();
            bean.number = data.getInt("number");
            bean.msg = data.optString("msg");
            bean.downloadUrl = data.getString("downloadUrl");
            return bean;
        }));
    }
}
