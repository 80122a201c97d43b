// Stand-in for the QQ Open SDK (2.x) interface com.tencent.tauth.IUiListener: the answer of a
// QQ login, with only the members the app implements.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
