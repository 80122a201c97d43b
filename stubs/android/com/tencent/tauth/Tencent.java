// Stand-in for the QQ Open SDK (2.x) class com.tencent.tauth.Tencent (QQ login only).
// login() starts QQ's login screen with request code 10100, the code the app checks in
// onActivityResult. The answer is handed to the listener by onActivityResult(10100, ...): the
// "openid" and "access_token" extras of the returned intent when it has them, otherwise an openid
// derived from the app id and the device (ANDROID_ID) and a random access token.
// The session lives in this instance: createInstance() makes a new one each time.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static final int REQUEST_LOGIN = 10100;
    private final String appId;
    private final Context context;
    private IUiListener pendingListener;
    private String accessToken;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    /** Starts QQ's login screen; the answer comes back through onActivityResult. */
    public int login(Activity activity, String scope, IUiListener listener) {
        pendingListener = listener;
        Intent intent = new Intent("action_login").setPackage("com.tencent.mobileqq");
        intent.putExtra("appid", appId);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN || pendingListener == null)
            return;
        IUiListener listener = pendingListener;
        pendingListener = null;
        String id = data == null ? null : data.getStringExtra("openid");
        String token = data == null ? null : data.getStringExtra("access_token");
        if (id == null) {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = UUID.nameUUIDFromBytes((appId + ":" + device).getBytes()).toString().replace("-", "").toUpperCase();
        }
        if (token == null)
            token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("openid", id);
            response.put("access_token", token);
            accessToken = token;
            listener.onComplete(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logout(Context context) {
        accessToken = null;
    }
}
