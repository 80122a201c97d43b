// Stand-in for the QQ Open SDK (2.x) class com.tencent.open.utils.HttpUtils: only its two nested
// exception types, which IRequestListener names.
package com.tencent.open.utils;

public class HttpUtils {
    public static class HttpStatusException extends Exception {
        public HttpStatusException(String message) {
            super(message);
        }
    }

    public static class NetworkUnavailableException extends Exception {
        public NetworkUnavailableException(String message) {
            super(message);
        }
    }
}
