/*
 * Sends four caller-supplied strings, apptreeValue, subInfo, deviceId and deviceModel, as request
 * parameters. Both the parameters and the raw response are logged, and nothing from the reply is
 * stored.
 */
package com.selnenix.free.todisk.request;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

/**
 * 앱트리 관련.
 */
public class SendApptreeInfoRequest extends BaseRequest {

    public String apptreeValue;
    public String subInfo;
    public String deviceId;
    public String deviceModel;

    public SendApptreeInfoRequest(String apptreeValue, String subInfo, String deviceId, String deviceModel) {
        this.apptreeValue = apptreeValue;
        this.subInfo = subInfo;
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("apptreeValue", apptreeValue);
        // The keys mix spellings (sub_info, deviceid, deviceModel), and the server must receive
        // exactly these names.
        params.put("sub_info", subInfo);
        params.put("deviceid", deviceId);
        params.put("deviceModel", deviceModel);
        Logger.logTagged("DEBUG00", "[SendApptreeInfoRequest] 앱트리 인자 파람 :  " + params.toString());
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) {
        // The reply is only logged; no field is set from it.
        Logger.logTagged("DEBUG00", "[SendApptreeInfoRequest] 앱트리 인자 응답 :  " + response.toString());
    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/apptree_info.php";
    }
}
