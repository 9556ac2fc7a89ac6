/*
 * Turns a Request into a Volley request and adds it to the shared queue from RequestQueueManager.
 * Each call builds a RequestTask, which fixes the HTTP method when it is constructed and then
 * picks one of two Volley request types depending on hasBody. On a response, parseResponse always
 * runs before the listener's onSuccess, so onSuccess fires even when parsing failed. On failure
 * the Volley error is logged and passed to onError.
 */
package com.selnenix.free.todisk.network;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.selnenix.free.todisk.base.RequestQueueManager;

import java.util.HashMap;
import java.util.Map;

public class RequestSender {

    public static void send(Request request, RequestListener listener) {
        // Sends at once and returns nothing, so results only arrive through the listener.
        new RequestTask(request, listener).execute();
    }

    private static class RequestTask {
        private Request request;
        private RequestListener listener;
        private VolleyError error;
        /**
         * Only ever GET or POST; applyMethod sets it in the constructor.
         */
        private int method;

        private RequestTask(Request request, RequestListener listener) {
            this.request = request;
            this.listener = listener;

            applyMethod(request);
        }

        public void execute() {
            if(request.hasBody()) {
                // Body branch: this request has no getParams override, so buildParams is never
                // consulted and the contents come only from prepareRequest below.
                StringRequest volleyRequest = new com.a.a.a.a.a.b_2(method, request.getUrl(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Parsing comes first so that the request's result fields are filled by
                        // the time the listener reads them.
                        request.parseResponse(s);
                        listener.onSuccess(request);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        error = volleyError;
                        // The error type only changes what is logged; these two kinds and all
                        // others reach onError the same way.
                        if(error instanceof TimeoutError) {
                            Log.v("DEBUG20","TimeoutError");
                        } else if(error instanceof ServerError) {
                            Log.v("DEBUG20","ServerError");
                        }
                        Log.v("DEBUG20",error.toString());


                        listener.onError(volleyError);
                    }
                });
                // This must run before the request is queued, because the queue may start sending
                // it at once.
                request.prepareRequest(volleyRequest);
                // Uses a 10000 ms initial timeout with Volley's default retry count and backoff
                // multiplier.
                volleyRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueueManager.getRequestQueue().add(volleyRequest) ;

            } else {
                StringRequest volleyRequest = new StringRequest(method, request.getUrl(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String result) {
                        request.parseResponse(result);
                        listener.onSuccess(request);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        error = volleyError;
                        if(error instanceof TimeoutError) {
                            Log.v("DEBUG20","TimeoutError");
                        } else if(error instanceof ServerError) {
                            Log.v("DEBUG20","ServerError");
                        }
                        Log.v("DEBUG20",error.toString());
                        listener.onError(volleyError);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        request.buildParams(params);
                        return params;
                    }
                };

                volleyRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueueManager.getRequestQueue().add(volleyRequest) ;

            }
        }

        private void applyMethod(Request request) {
            // Any method other than GET falls back to POST; for example, Method.PUT or
            // Method.DELETE is sent as POST.
            switch (request.getMethod()) {
                case Method.GET:
                    method = Method.GET;
                    break;
                case Method.POST:
                    method = Method.POST;
                    break;
                default:
                    method = Method.POST;
                    break;
            }
        }
    }
}
