/*
 * Sends an id, a password and a device id to log in, and reads the reply into resultCode,
 * noticeCount, msg and possibly a new value for pw.
 */
package com.selnenix.free.todisk.request;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;

/**
 * 자체 로그인 요청.
 */
public class LoginRequest2 extends BaseRequest {
    public String resultCode;
    public String msg;
    public String id;
    /**
     * Holds the submitted password until parseJson replaces it with any non-null pw found in the
     * reply.
     */
    public String pw;
    public String deviceId;
    public int noticeCount;

    public LoginRequest2(String id, String pw, String deviceId) {
        this.id = id;
        this.pw = pw;
        this.deviceId = deviceId;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("id", id);
        params.put("pw", pw);
        params.put("deviceid", deviceId);
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) throws JSONException {
        if (!response.has("result_code")) {
            return;
        }
        resultCode = response.getString("result_code");
        if (response.isNull("notice_cnt")) {
            noticeCount = 0;
        }
        // notice_cnt is read as a string and parsed, so "3" gives 3; a missing or null value gives
        // 0, and non-numeric text throws NumberFormatException.
        noticeCount = !response.isNull("notice_cnt") ? Integer.valueOf(response.getString("notice_cnt")) : 0;
        if(!response.isNull("pw")) {
            pw = response.getString("pw");
        }
        if(!response.isNull("msg")) {
            // Decoded with the platform default charset, unlike the explicit EUC-KR used in
            // DownloadListRequest.
            msg = URLDecoder.decode(response.getString("msg"));
        }
    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/iphone_login.php";
    }
}
