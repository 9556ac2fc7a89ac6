/*
 * Base for the app's JSON requests. execute or executeIn hands the request to RequestSender, the
 * sender calls parseResponse with the body, and the subclass's parseJson fills its own result
 * fields before the listener is notified. Success is a flag set by parsing, so even on the success
 * path the listener must check isSuccess. The defaults are a POST with no body and no item list.
 */
package com.selnenix.free.todisk.network;

import android.support.v4.app.Fragment;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.selnenix.free.todisk.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest implements Request {

    @SuppressWarnings("unused")
    private String tag = null;
    /**
     * Last network error; it is only set on the error path.
     */
    private VolleyError error;
    /**
     * True only after the response was read as a JSON object and parseJson returned without
     * JSONException; network errors set it to false.
     */
    private boolean success;
    private Map<String, String> textParts = new HashMap<>();
    private Map<String, String> extraParts = new HashMap<>();
    /**
     * Each instance has one listener, and each execute call replaces the previous one.
     */
    private ResponseListener listener;

    public interface ResponseListener {
        /**
         * notifyListener ignores the returned int.
         */
        int onResponse(Request request);
    }

    @Override
    public List getItems() {
        return null;
    }

    protected abstract void parseJson(JSONObject json) throws JSONException;

    private void notifyListener() {
        if (listener != null) {
            listener.onResponse(this);
        }
    }

    @Override
    public void prepareRequest(StringRequest volleyRequest) {
        // Parts are only attached when the sender built a com.a.a.a.a.a.b_2, and a plain
        // StringRequest is left untouched. Text parts are passed with the content type string
        // "text/plain".
        if (volleyRequest instanceof com.a.a.a.a.a.b_2) {
            com.a.a.a.a.a.b_2 request = (com.a.a.a.a.a.b_2) volleyRequest;
            if (textParts != null && textParts.size() > 0) {
                for (String key : textParts.keySet()) {
                    request.a(key, "text/plain", textParts.get(key));
                }
            }

            if (extraParts != null && extraParts.size() > 0) {
                for (String key : extraParts.keySet()) {
                    request.a(key, extraParts.get(key));
                }
            }
        }
    }

    public void execute(ResponseListener listener) {
        this.listener = listener;
        RequestSender.send(this, new RequestListener() {
            @Override
            public void onSuccess(Request result) {
                // Leaves success as it is; parseResponse has already set it before onSuccess is
                // called.
                notifyListener();
            }

            @Override
            public void onError(VolleyError error) {
                BaseRequest.this.error = error;
                success = false;
                notifyListener();
            }
        });
    }

    public void executeIn(ResponseListener listener, final Fragment host) {
        this.listener = listener;
        RequestSender.send(this, new RequestListener() {
            @Override
            public void onSuccess(Request result) {
                // Only report success while a host is present and attached
                if (host == null || host.isAdded() == false) {
                    return;
                }

                notifyListener();
            }

            @Override
            public void onError(VolleyError error) {
                // Errors are reported even when the host is gone, unlike success.
                BaseRequest.this.error = error;
                success = false;
                notifyListener();
            }
        });
    }


    @Override
    public void parseResponse(String response) {
        try {
            Logger.logTagged("DEBUG00", "[AbstractRequest] getURL() + SetRerspnseContent [ " + response + " ] ");

            // A body that is not a JSON object throws JSONException here, so parseJson is skipped
            // and success becomes false.
            JSONObject jsonObject = new JSONObject(response);

            parseJson(jsonObject);

            success = true;
        } catch (JSONException e) {
            success = false;
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }

    @Override
    public boolean hasBody() {
        return false;
    }
}
