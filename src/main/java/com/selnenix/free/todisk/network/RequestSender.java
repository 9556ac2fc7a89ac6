package com.selnenix.free.todisk.network;

import android.util.Log;

import com.a.a.a.i;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.q;
import com.a.a.r;

import com.selnenix.free.todisk.base.RequestQueueManager;

import java.util.HashMap;
import java.util.Map;

public class RequestSender {

    public static void send(Request request, RequestListener listener) {
        new RequestTask(request, listener).execute();
    }

    private static class RequestTask {
        private Request request;
        private RequestListener listener;
        private r error;
        private int resultCode;

        private RequestTask(Request request, RequestListener listener) {
            this.request = request;
            this.listener = listener;

            applyResult(request);
        }

        public void execute() {
            if(request.hasBody()) {
                k<String> volleyRequest = new com.a.a.a.a.a.b_2(resultCode, request.getUrl(), new m.b_2<String>() {
                    @Override
                    public void a(String s) {
                        request.parseResponse(s);
                        listener.onSuccess(request);
                    }
                }, new m.a_2() {
                    @Override
                    public void a(r volleyError) {
                        error = volleyError;
                        if(error instanceof q) {
                            Log.v("DEBUG20","TimeoutError");
                        } else if(error instanceof p) {
                            Log.v("DEBUG20","ServerError");
                        }
                        Log.v("DEBUG20",error.toString());


                        listener.onError(volleyError);
                    }
                });
                request.prepareRequest(volleyRequest);
                volleyRequest.a(new com.a.a.d_2(10000, 1, 1.0f));
                RequestQueueManager.getRequestQueue().a(volleyRequest) ;

            } else {
                k<String> volleyRequest = new i(resultCode, request.getUrl(), new m.b_2<String>() {
                    @Override
                    public void a(final String result) {
                        request.parseResponse(result);
                        listener.onSuccess(request);
                    }
                }, new m.a_2() {
                    @Override
                    public void a(r volleyError) {
                        error = volleyError;
                        if(error instanceof q) {
                            Log.v("DEBUG20","TimeoutError");
                        } else if(error instanceof p) {
                            Log.v("DEBUG20","ServerError");
                        }
                        Log.v("DEBUG20",error.toString());
                        listener.onError(volleyError);
                    }
                }) {
                    @Override
                    protected Map<String, String> m() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        request.buildParams(params);
                        return params;
                    }
                };

                volleyRequest.a(new com.a.a.d_2(10000, 1, 1.0f));
                RequestQueueManager.getRequestQueue().a(volleyRequest) ;

            }
        }

        private void applyResult(Request request) {
            switch (request.getMethod()) {
                case 0:
                    resultCode = 0;
                    break;
                case 1:
                    resultCode = 1;
                    break;
                default:
                    resultCode = 1;
                    break;
            }
        }
    }
}
