// Stand-in for the old WeChat SDK interface com.tencent.mm.sdk.openapi.IWXAPI, with the members
// the app calls. WXAPIFactory makes the instance.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
