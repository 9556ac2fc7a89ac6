/*
 * Reports a chosen item for a member to the server. The constructor takes member id, item name,
 * angle and code, buildParams copies all four into the parameters and logs them, and parseJson
 * keeps only result_code from the reply.
 */
package com.selnenix.free.todisk.request;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

/**
* 룰렛 아이템 지급
*/
public class AttendanceSetRequest extends BaseRequest {
    public String resultCode;
    public String mbId;
    public String itemName;
    /**
     * The angle is held as a String, unlike the float in AttendanceGetRequest, so it goes into the
     * parameters without any conversion.
     */
    public String itemAngle;
    public String itemCode;
    public AttendanceSetRequest(String mbId, String itemName, String itemAngle, String itemCode) {
        this.mbId = mbId;
        this.itemName = itemName;
        this.itemAngle = itemAngle;
        this.itemCode = itemCode;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("mbId", mbId);
        params.put("itemName", itemName);
        params.put("itemAngle", itemAngle);
        params.put("itemCode", itemCode);
        Logger.logVerbose("룰렛 아이템 지급 인자", "파람 :  " + params);
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) throws JSONException {
        // A reply without result_code leaves resultCode null, which is the only result this class
        // exposes.
        if (!response.has("result_code")) {
            return;
        }
        resultCode = response.getString("result_code");
    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/attendance_set.php";
    }
}
