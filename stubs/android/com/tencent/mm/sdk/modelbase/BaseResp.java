// Stand-in for the old WeChat SDK class com.tencent.mm.sdk.modelbase.BaseResp: the base of
// WeChat's answer; errCode 0 means success.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
