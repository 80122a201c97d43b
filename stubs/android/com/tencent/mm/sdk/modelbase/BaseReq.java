// Stand-in for the old WeChat SDK class com.tencent.mm.sdk.modelbase.BaseReq: the base of a
// request sent to WeChat (here only SendAuth.Req).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
