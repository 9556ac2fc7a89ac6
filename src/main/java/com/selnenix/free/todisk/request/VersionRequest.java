/*
 * Fetches version information without adding any parameters. parseJson copies result_code,
 * isCheck, nowVersion and packageName into public string fields, and each field stays null when it
 * is absent or JSON null.
 */
package com.selnenix.free.todisk.request;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

/**
 * The type Version request.
 */
public class VersionRequest extends BaseRequest {
    public String resultCode;
    public String isCheck;
    public String nowVersion;
    public String packageName;

    /**
     * Instantiates a new Version request.
     */
    public VersionRequest() {
    }

    @Override
    public List getItems() {
        return null;
    }

    /**
     * Returns the caller's map untouched, so the request carries only what that map already holds.
     */
    @Override
    public Map buildParams(Map<String, String> params) {
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) throws JSONException {
        Logger.logTagged("DEBUG00", "[GetVersionRequest] 파람 :  " + response.toString());
        // Without result_code nothing is set, including the three optional fields.
        if (!response.has("result_code")) {
            return;
        }
        resultCode = response.getString("result_code");
        if (!response.isNull("isCheck")) {
            isCheck = response.getString("isCheck");
        }
        if(!response.isNull("nowVersion")) {
            nowVersion = response.getString("nowVersion");
        }
        if(!response.isNull("packageName")) {
            packageName = response.getString("packageName");
        }
    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/get_version.php";
    }
}
