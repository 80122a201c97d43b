// Stand-in for the QQ Open SDK (2.x) class com.tencent.tauth.UiError. The app uses it only as a
// parameter type, and the Tencent stand-in never reports an error, so it has no members.
package com.tencent.tauth;

public class UiError {
}
