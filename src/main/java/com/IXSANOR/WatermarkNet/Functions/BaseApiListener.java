/*
 * Gives IRequestListener an empty body for every callback, so a listener can be built by
 * overriding only the methods it needs. Two sets of callbacks sit side by side: the one-argument
 * methods the interface requires, all empty, and overloads that also take a state object. Only the
 * two-argument onComplete does anything: it passes the response and state on to doComplete, the
 * hook meant to be overridden.
 */
package com.IXSANOR.WatermarkNet.Functions;

import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

class BaseApiListener implements IRequestListener {
    /**
     * The interface's one-argument onComplete below does nothing, so doComplete is reached only
     * when a caller uses this two-argument form.
     */
    public void onComplete(final JSONObject response, Object state) {
        doComplete(response, state);
    }

    public void onIOException(IOException e, Object state) {

    }

    public void onMalformedURLException(MalformedURLException e, Object state) {

    }

    public void onJSONException(JSONException e, Object state) {

    }

    public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {

    }

    public void onSocketTimeoutException(SocketTimeoutException e, Object state) {

    }

    public void onUnknowException(Exception e, Object state) {

    }

    public void onHttpStatusException(HttpUtils.HttpStatusException e, Object state) {

    }

    public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e, Object state) {

    }

    protected void doComplete(JSONObject response, Object state) {
    }

    @Override
    public void onComplete(JSONObject response) {
    }

    @Override
    public void onConnectTimeoutException(ConnectTimeoutException e) {
    }

    @Override
    public void onHttpStatusException(HttpUtils.HttpStatusException e) {
    }

    @Override
    public void onIOException(IOException e) {
    }

    @Override
    public void onJSONException(JSONException e) {
    }

    @Override
    public void onMalformedURLException(MalformedURLException e) {
    }

    @Override
    public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {
    }

    @Override
    public void onSocketTimeoutException(SocketTimeoutException e) {
    }

    @Override
    public void onUnknowException(Exception e) {
    }
}
