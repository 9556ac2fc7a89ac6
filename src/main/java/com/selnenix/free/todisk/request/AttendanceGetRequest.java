/*
 * Fetches an item result for one member. buildParams sends only mbId, and parseJson fills
 * resultCode, itemCode, itemName, itemAngle and exeCount from the reply. When the reply omits a
 * field or sets it to JSON null, that field keeps its initial value: an empty string, a zero angle
 * or a zero count.
 */
package com.selnenix.free.todisk.request;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

/**
* 룰렛 인자 요청
*/
public class AttendanceGetRequest extends BaseRequest {
    public String resultCode;
    public String mbId;
    public String itemName = "";
    public String itemCode = "";
    public float itemAngle = (float) 0;
    public int exeCount = 0;
    public AttendanceGetRequest(String mbId) {
        this.mbId = mbId;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("mbId", mbId);
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) throws JSONException {
        Logger.logVerbose("룰렛 인자", "파람 :  " + response.toString());
        // Without result_code the method returns before touching any field, so resultCode stays
        // null and the item fields keep their initial values; a null resultCode is how a caller
        // can tell this case apart.
        if (!response.has("result_code")) {
            return;
        }
        resultCode = response.getString("result_code");
        if (!response.isNull("itemCode")) {
            itemCode = response.getString("itemCode");
        }
        if(!response.isNull("itemName")) {
            itemName = response.getString("itemName");
        }
        if(!response.isNull("itemAngle")) {
            // itemAngle and exeCount are read as strings and then parsed, so "90.5" gives 90.5f;
            // non-numeric text throws NumberFormatException rather than JSONException.
            itemAngle = Float.parseFloat(response.getString("itemAngle"));
        }
        if(!response.isNull("exeCount")) {
            exeCount = Integer.parseInt(response.getString("exeCount"));
        }
    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/attendance_get.php";
    }
}
