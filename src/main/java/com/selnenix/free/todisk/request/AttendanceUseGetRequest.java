/*
 * Asks whether the attendance feature is in use. It adds no parameters of its own, logs the
 * outgoing parameters and the raw response, and reads result_code and is_use from the reply.
 */
package com.selnenix.free.todisk.request;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

/**
 * 출석 사용 여부
 */
public class AttendanceUseGetRequest extends BaseRequest {
    public String resultCode;
    public String isUse;
    public AttendanceUseGetRequest() {
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        // The caller's map is logged and returned unchanged, so the request carries only what that
        // map already holds.
        Logger.logTagged("DEBUG00", "[GetAttendanceUseRequest]출석이벤트 인자 파람 :  " + params.toString());
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) throws JSONException {
        Logger.logTagged("DEBUG00", "[GetAttendanceUseRequest] 출석이벤트 리턴 파람 :  " + response.toString());
        if (!response.has("result_code")) {
            return;
        }
        resultCode = response.getString("result_code");
        // isUse stays null when is_use is missing or JSON null, so callers must treat null
        // separately from any value the server sends.
        if (!response.isNull("is_use")) {
            isUse = response.getString("is_use");
        }
    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/attendance_use_get.php";
    }
}
