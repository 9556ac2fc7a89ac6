/*
 * Sends a member's profile data and device id to log in. The constructor takes member id, name,
 * image, type and device id, and buildParams sends them. parseJson copies result_code, notice_cnt,
 * id, pw, type and msg from the reply into public fields. Every parsed field except noticeCount
 * stays null when result_code is missing; with result_code present, id, pw, type and msg still
 * stay null if the reply omits them or sets them to JSON null.
 */
package com.selnenix.free.todisk.request;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;

/**
 * The mb fields and deviceId are set once by the constructor as inputs, while id, pw, type and msg
 * are written only by parseJson.
 */
public class SnsLoginRequest extends BaseRequest {
    public String resultCode;
    public int noticeCount;
    public String id;
    public String pw;
    public String msg;
    public String type;
    public String mbId;
    public String mbName;
    public String mbImg;
    public String mbType;
    public String deviceId;

    public SnsLoginRequest(String mbId, String mbName, String mbImg, String mbType, String deviceId) {
        this.mbId = mbId;
        this.mbName = mbName;
        this.mbImg = mbImg;
        this.mbType = mbType;
        this.deviceId = deviceId;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("mbId", mbId);
        params.put("mbName", mbName);
        params.put("mbImg", mbImg);
        // The key is lower-case mbtype, while the other member keys use camel case, and the server
        // sees these names exactly as written.
        params.put("mbtype", mbType);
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
        // notice_cnt is parsed from its string form, so "5" gives 5; if it is missing or null the
        // count is 0.
        noticeCount = !response.isNull("notice_cnt") ? Integer.valueOf(response.getString("notice_cnt")) : 0;
        if(!response.isNull("id")) {
            id = response.getString("id");
        }
        if(!response.isNull("pw")) {
            pw = response.getString("pw");
        }
        if(!response.isNull("type")) {
            type = response.getString("type");
        }
        if(!response.isNull("msg")) {
            // Decoded with the platform default charset.
            msg = URLDecoder.decode(response.getString("msg"));
        }
    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/sns_login.php";
    }
}
