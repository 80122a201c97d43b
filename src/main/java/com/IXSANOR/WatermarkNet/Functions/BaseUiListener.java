/*
 * Handles the login dialog's result: onComplete(Object) reads openid and access_token from the
 * JSON response and stores them in the ParamsManager instance for the given context, where other
 * code can read them.
 */
package com.IXSANOR.WatermarkNet.Functions;

import android.content.Context;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUiListener implements IUiListener {
    private static final String TAG = BaseUiListener.class.getSimpleName();
    private Context context = null;

    public BaseUiListener(Context context){
        this.context = context;
    }
    @Override
    public void onComplete(Object response) {
        Log.e(TAG, "进入onComplete");
        // A response that is not a JSONObject throws ClassCastException here, and the catch below
        // does not cover it.
        JSONObject jsonResponse = (JSONObject) response;
        Log.e(TAG, "JSONObject内容:"+jsonResponse.toString());
        try {
            // 获得的数据是JSON格式的，获得你想获得的内容
            String opendID = jsonResponse.getString("openid");
            String accessToken = jsonResponse.getString("access_token");
            // Both values are read before either is stored, so a missing access_token leaves both
            // fields unchanged.
            ParamsManager.get(context)._QQOpenID = opendID;
            ParamsManager.get(context)._AccessToken = accessToken;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onComplete(JSONObject response) {
        doComplete(response);
    }

    protected void doComplete(JSONObject values) {

    }

    @Override
    public void onError(UiError e) {

    }

    @Override
    public void onCancel() {

    }

}
