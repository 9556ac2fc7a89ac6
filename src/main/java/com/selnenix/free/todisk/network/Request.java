package com.selnenix.free.todisk.network;

import com.a.a.k;

import java.util.List;
import java.util.Map;

public interface Request {

    String getUrl();
    int getMethod();
    boolean hasBody();
    void prepareRequest(k skdRequest);
    Map buildParams(Map<String, String> params);
    List getItems();
    boolean isSuccess();
    void parseResponse(String response);
}
