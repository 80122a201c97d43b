// Stand-in for the old WeChat SDK class com.tencent.mm.sdk.openapi.WXAPIFactory and the IWXAPI
// it makes. After registerApp, sendReq plays the WeChat app for a login (SendAuth.Req): it
// answers at once by starting the caller's <package>.wxapi.WXEntryActivity with an intent holding
// errCode 0, a newly generated authorisation code and the request's state. handleIntent reads
// such an intent back into a SendAuth.Resp and passes it to the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
    private static final String EXTRA_COMMAND = "_wxapi_command_type";
    private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";
    private static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";
    private static final int COMMAND_SENDAUTH = 1;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context);
    }

    private static class WXApi implements IWXAPI {
        private final Context context;
        private boolean registered;

        WXApi(Context context) {
            this.context = context;
        }

        public boolean registerApp(String appId) {
            registered = true;
            return true;
        }

        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendAuth.Req) || !registered)
                return false;
            Intent answer = new Intent();
            answer.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answer.putExtra(EXTRA_COMMAND, COMMAND_SENDAUTH);
            answer.putExtra(EXTRA_ERRCODE, 0);
            answer.putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""));
            answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            context.startActivity(answer);
            return true;
        }

        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getIntExtra(EXTRA_COMMAND, 0) != COMMAND_SENDAUTH)
                return false;
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, -1);
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            handler.onResp(resp);
            return true;
        }
    }
}
