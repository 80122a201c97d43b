package com.IXSANOR.WatermarkNet.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat's answer to a login request. A successful SendAuth answer stores the code in
 * _WXCode and sets _LoginByWeChat, which MobileForm, LoginForm and UserForm act on in onResume.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        if (!api.handleIntent(getIntent(), this))
            finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == 0 && resp instanceof SendAuth.Resp) {
            ParamsManager.get(this)._WXCode = ((SendAuth.Resp) resp).code;
            ParamsManager.get(this)._LoginByWeChat = true;
        }
        finish();
    }
}
