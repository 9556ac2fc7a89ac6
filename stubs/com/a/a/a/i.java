// Stands in for Volley's StringRequest (com.android.volley.toolbox.StringRequest) as a k<String>;
// m() is getParams(). The response is read as StringRequest reads it.
package com.a.a.a;

import com.a.a.k;
import com.a.a.m;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class i extends k<String> {

    private final m.b_2<String> listener;

    public i(int method, String url, m.b_2<String> listener, m.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    protected Map<String, String> m() {
        return null;
    }

    @Override
    protected Map<String, String> getParams() {
        return m();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.a(response);
    }
}
