/*
 * Contract that RequestSender relies on to build, send and parse a request: URL, method, body
 * mode, form parameters and parsed results.
 */
package com.selnenix.free.todisk.network;

import com.android.volley.toolbox.StringRequest;

import java.util.List;
import java.util.Map;

public interface Request {

    String getUrl();
    int getMethod();
    boolean hasBody();
    void prepareRequest(StringRequest volleyRequest);
    Map buildParams(Map<String, String> params);
    List getItems();
    boolean isSuccess();
    void parseResponse(String response);
}
