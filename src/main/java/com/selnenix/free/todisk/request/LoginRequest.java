/*
 * Posts the user ID, password and device ID to the auto-login URL and reads back a result code, an
 * optional message and a notice count. When result_code is absent nothing is read, so message
 * stays null and noticeCount stays 0.
 */
package com.selnenix.free.todisk.request;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends BaseRequest {

    public String resultCode;
    public String userId;
    public String password;
    public String deviceId;
    public String message;
    public int noticeCount;


    public LoginRequest(String userId, String password, String deviceId) {
        this.userId = userId;
        this.password = password;
        this.deviceId = deviceId;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("id", userId);
        params.put("pw", password);
        params.put("deviceid", deviceId);
        return params;
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        Logger.logTagged("DEBUG00", "[AutoLoginRequet] 파람" + json.toString());

        if(!json.has("result_code")) {
            return;
        }

        resultCode = json.getString("result_code");
        if (json.isNull("notice_cnt")) {
            noticeCount = 0;
        }

        // Uses has rather than isNull, so a msg key with a JSON null value is still passed to
        // getString.
        if (json.has("msg")) {
            message = URLDecoder.decode(json.getString("msg"));
        }

        // This assignment sets the final value. notice_cnt is read as a string and parsed, so "3"
        // gives 3, and a missing or null key gives 0. A non-numeric string throws
        // NumberFormatException, which parseResponse does not catch.
        noticeCount = !json.isNull("notice_cnt") ? Integer.valueOf(json.getString("notice_cnt")) : 0 ;

    }

    @Override
    public String getUrl() {
        Logger.logTagged("DEBUG00", "[AutoLoginRequet] server url :http://m.storage.example/mobile/asp_app/android/iphone_login_auto.php");

        return "http://m.storage.example/mobile/asp_app/android/iphone_login_auto.php";
    }

}
