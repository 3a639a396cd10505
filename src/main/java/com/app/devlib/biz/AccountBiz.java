package com.app.devlib.biz;

import android.content.Context;
import android.text.TextUtils;

import com.app.devlib.util.retrofit.ApiRequest;

public class AccountBiz {

    /**
     * Signs in with the passport login that ApiRequest also uses to refresh the token: on success
     * the token, its expiry and the MQTT credentials are stored, and the result is the token.
     */
    public static void login(Context context, String username, String password, BizCallback<String> callback) {
        // refreshToken reads these statics, so they must be set before the call; they stay set for
        // later refreshes.
        ApiRequest.username = username;
        ApiRequest.password = password;
        ApiRequest.getInstace().refreshToken(new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String value) {
                callback.onResult(-1, value, null);
            }

            @Override
            public void onSuccess(int code, String token) {
                // A success answer with a null or empty token still counts as a failure, status
                // -1.
                callback.onResult(TextUtils.isEmpty(token) ? -1 : 0, null, token);
            }
        });
    }
}
