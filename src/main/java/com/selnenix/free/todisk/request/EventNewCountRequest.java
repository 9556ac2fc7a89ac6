/*
 * Asks for a user's count of new notices. The user id goes out under the key "id", and the reply's
 * result_code and notice_cnt fill resultCode and noticeCount.
 */
package com.selnenix.free.todisk.request;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

/**
 * 이벤트. 새소식 카운트 요청.
 */
public class EventNewCountRequest extends BaseRequest {
    /**
     * Private and read only by buildParams.
     */
    private String userId;
    public String resultCode;
    public int noticeCount;

    public EventNewCountRequest(String userId) {
        this.userId = userId;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("id", userId);
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) throws JSONException {
        Logger.logTagged("DEBUG00", "[EventNewCountRequest] 파람 :  " + response.toString());
        if (!response.has("result_code")) {
            return;
        }
        resultCode = response.getString("result_code");
        // Once result_code is present, notice_cnt is required; if it is absent, getInt throws
        // JSONException after resultCode has already been set. Without result_code, noticeCount
        // stays 0.
        noticeCount = response.getInt("notice_cnt");
    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/iphone_notice_new_count.php";
    }
}
