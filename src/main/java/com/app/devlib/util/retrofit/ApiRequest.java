/*
 * Wraps a Retrofit service for GET, JSON POST and multipart upload calls, each returning the
 * response body as a string to an OnResponeListener. init must be called with a base URL before
 * any request; it builds an OkHttp client whose interceptor adds client, app-version and device
 * headers to every call and delivers callbacks on the main thread. Calls marked secret first check
 * the stored expiry. When that check returns zero, refreshToken logs in again, stores the new
 * token and expiry and pushes derived MQTT credentials to MqttBiz before the first request goes
 * out. Results come back through MyCallBack: any HTTP response goes to onSuccess with its status
 * code, and a transport failure or rejected URL goes to onFailure with -1.
 */
package com.app.devlib.util.retrofit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.MD5;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.config.SSLSocketClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 网络请求
 */
public class ApiRequest {

    /**
     * Prefix that getToken puts before the stored token to form the token sent with each call.
     */
    public static String HTTPREQUEST_HEADER_TOKEN = "Bearer ";
    public static int timeStampExtra;
    /**
     * Login credentials for refreshToken; they must be set before a secret request needs a
     * refresh.
     */
    public static String username;
    public static String password;
    private ApiService service;
    private Retrofit retrofit;
    /**
     * Stored by init; refreshToken and the upload methods read this context instead of taking one.
     */
    private Context context;
    public String baseUrl;

    /**
     * Holder class: the single instance is built when getInstace first touches it, and JVM class
     * initialization keeps it to one.
     */
    private static final class ApiRequestInstance {
        private static final ApiRequest instance = new ApiRequest();
    }

    public static ApiRequest getInstace() {
        return ApiRequestInstance.instance;
    }

    /**
     * Each call rebuilds the client and service, so calling it again changes the base URL for
     * later requests.
     */
    public void init(final Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory(context))
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier());

        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // Added to every request, including the login call; app-version is read from the
                // package again on each request.
                Request.Builder requestBuilder = originalRequest.newBuilder()
                        .addHeader("x-client", "11")
                        .addHeader("app-version", String.valueOf(obtainCurrentVersionCode(context)))
                        .addHeader("device-uuid", App.androidId);
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        };
        builder.addInterceptor(headerInterceptor);

        // 10-second connect and read limits; a timeout reaches the caller as onFailure(-1, null).
        builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS);
        // Callbacks run on the main thread, as Retrofit does on a device.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The scalars converter keeps bodies and responses as plain strings that callers parse
        // themselves.
        retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .client(builder.build()).build();
        service = retrofit.create(ApiService.class);
    }

    /**
     * Returns the versionName, or null for a null context or an unknown package; MqttService puts
     * it in its client id.
     */
    public static String obtainCurrentVersion(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo;
            try {
                packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                return packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same lookup returning versionCode, with 0 for a null context or an unknown package.
     */
    public static int obtainCurrentVersionCode(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo;
            try {
                packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                return packInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            return 0;
        }
    }


    private String getToken(Context context) {
        // Reads the stored token on every call, so a refresh takes effect on the next request
        // without rebuilding anything.
        return HTTPREQUEST_HEADER_TOKEN + SharedPrefUtils.obtainData(context, "token", null);
    }

    public interface OnResponeListener {
        public void onFailure(int code, String value);

        public void onSuccess(int code, String value);
    }

    /**
     * Secret request with the stored token, so it may refresh first.
     */
    public void getCall(Context context, String url, OnResponeListener listener) {
        requestGetCall(context, url, true, getToken(context), listener);
    }

    public void getCall(Context context, String url, boolean isSecret, String token, OnResponeListener listener) {
        requestGetCall(context, url, isSecret, token, listener);
    }

    public void requestGetCall(Context context, String url, boolean isSecret, String token, OnResponeListener listener) {
        // A nonzero result from TokenUtils.checkIsExpire on the stored expiry seconds sends the
        // request at once, while zero logs in again first; with no stored expiry the value checked
        // is 0.
        if (isSecret) {
            //有些请求不需要token
            if (TokenUtils.checkIsExpire(SharedPrefUtils.obtainLongData(context, "expire", 0)) != 0) {
                requestGet(context, url, isSecret, token, listener);
            } else {
                refreshToken(new OnResponeListener() {
                    @Override
                    public void onFailure(int code, String value) {
                        // A failed refresh ends the call with -1 and the request is never sent.
                        listener.onFailure(-1, null);
                    }

                    @Override
                    public void onSuccess(int code, String value) {
                        // token is passed as null so requestGet falls back to getToken, which now
                        // reads the token refreshToken saved just before calling onSuccess.
                        requestGet(context, url, isSecret, null, listener);
                    }
                });
            }
        } else {
            requestGet(context, url, isSecret, token, listener);
        }
    }

    public void requestGet(Context context, String url, boolean isSecret, String token, OnResponeListener listener) {
        // Only absolute http or https URLs are sent; an empty or relative URL, or a call before
        // init, fails at once with -1 on the calling thread, not the main thread.
        if (service != null && !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            service.getCall(getUrl(url, null, isSecret), TextUtils.isEmpty(token) ? getToken(context) : token).enqueue(new MyCallBack(url, listener));
        } else if (listener != null) {
            listener.onFailure(-1, null);
        }
    }

    public void postJsonCall(final Context context, final String url, final JSONObject object, OnResponeListener listener) {
        requestPostJsonCall(context, url, object, true, getToken(context), listener);
    }

    public void postJsonCall(final Context context, final String url, boolean isSecret, String token, final JSONObject object, OnResponeListener listener) {
        requestPostJsonCall(context, url, object, isSecret, token, listener);
    }

    /**
     * Same flow as requestGetCall, carrying a JSON body.
     */
    public void requestPostJsonCall(Context context, final String url, final JSONObject object, boolean isSecret, String token, OnResponeListener listener) {
        if (isSecret) {
            //有些请求不需要token
            if (TokenUtils.checkIsExpire(SharedPrefUtils.obtainLongData(context, "expire", 0)) != 0) {
                requestPost(context, url, object, isSecret, token, listener);
            } else {
                refreshToken(new OnResponeListener() {
                    @Override
                    public void onFailure(int code, String value) {
                        listener.onFailure(-1, null);
                    }

                    @Override
                    public void onSuccess(int code, String value) {
                        requestPost(context, url, object, isSecret, null, listener);
                    }
                });
            }
        } else {
            requestPost(context, url, object, isSecret, token, listener);
        }
    }

    /**
     * Logs in with the static username and password; the login is sent as not secret, so it never
     * triggers another refresh.
     */
    public void refreshToken(final OnResponeListener listener) {
        try {
            JSONObject object = new JSONObject();
            object.put("username", username);
            object.put("password", password);
            postJsonCall(context, baseUrl + "system/passport/login", false, null, object, new OnResponeListener() {
                @Override
                public void onFailure(int code, String value) {
                    listener.onFailure(-1, null);
                }

                @Override
                public void onSuccess(int code, String value) {
                    try {
                        JSONObject json = SystemBiz.getJSONObject(value);
                        String token = null;
                        // Only a code field of 0 counts as success; any other code, or a parse
                        // error, goes to onFailure.
                        if (JsonUtils.validIntIsNull(json, "code") == 0) {
                            JSONObject dataJSON = json.getJSONObject("data");
                            String salt = JsonUtils.validStringIsNull(dataJSON, "salt");
                            String secret = JsonUtils.validStringIsNull(dataJSON, "secret");
                            String ts = JsonUtils.validStringIsNull(dataJSON, "ts");
                            token = JsonUtils.validStringIsNull(dataJSON, "token");

                            SharedPrefUtils.saveData(context, "token", token);

                            String username = JsonUtils.validStringIsNull(dataJSON, "username");
                            // The MQTT password is the MD5 of the SHA-256 of secret followed by ts
                            // and salt, and goes to MqttBiz with the returned username.
                            secret = MD5.Md5(MD5.getSHA256StrJava(secret) + ts + salt);
                            MqttBiz.getInstance().updateMqttParams(username, secret);

                            // Stored as absolute seconds: current epoch seconds plus the expire
                            // field, so 1000 seconds now with expire 3600 stores 4600.
                            SharedPrefUtils.saveLongData(context, "expire", System.currentTimeMillis() / 1000 + JsonUtils.validIntIsNull(dataJSON, "expire"));
                            listener.onSuccess(0, token);
                        } else {
                            // Calls this anonymous listener's own onFailure, which forwards -1 to
                            // the caller's listener.
                            onFailure(-1, null);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception e) {
            // If the credentials object cannot be built, the error is only printed and the
            // listener gets no call.
            e.printStackTrace();
        }
    }

    public void requestPost(Context context, final String url, final JSONObject object, boolean isSecret, String token, OnResponeListener listener) {
        if (service != null && !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            // The JSON object is sent as UTF-8 text, so object must not be null here.
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json;charset=utf-8"),
                    object.toString()
            );
            service.postJsonCall(getUrl(url, object, isSecret), body, TextUtils.isEmpty(token) ? getToken(context) : token)
                    .enqueue(new MyCallBack(url + "****" + object.toString(), listener));
        } else if (listener != null) {
            listener.onFailure(-1, null);
        }
    }

    public void upload(String url, String key, String filePath, OnResponeListener listener) {
        upload(url, key, new File(filePath), listener);
    }

    public void upload(String url, String key, File file, OnResponeListener listener) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData(key, file.getName(), requestFile);
        // Sent with the stored token and no expiry check, unlike the secret GET and POST paths.
        service.upload(url, body, getToken(context)).enqueue(new MyCallBack(url, listener));
    }

    public void upload(String url, File file, OnResponeListener listener) {
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // Same upload with the form field name fixed to file.
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        service.upload(url, body, getToken(context)).enqueue(new MyCallBack(url, listener));
    }

    private String getUrl(String url, JSONObject object, boolean isSecret){
        return url;
    }

    /**
     * Adapts Retrofit's callback to OnResponeListener; both methods run on the main thread through
     * the executor set in init.
     */
    private class MyCallBack implements Callback<String> {
        String url;
        OnResponeListener listener;
        private int requestTime;

        public MyCallBack(String url, OnResponeListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<String> call, retrofit2.Response<String> response) {
            if (listener != null) {
                // Error status codes land here too; Retrofit gives a null body for a response that
                // is not 2xx, so listeners must check the code.
                listener.onSuccess(response.code(), response.body());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            if (listener != null) {
                // Network errors, timeouts and cancellations all report -1 with no detail.
                listener.onFailure(-1, null);
            }
        }
    }
}
