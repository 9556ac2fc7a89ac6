/*
 * Registers a device's push token with the server. buildParams sends the device id, the push
 * token, the OS type, the SDK level, and the app version code and name. parseJson ignores the
 * reply, and the Context argument to the constructor is not stored.
 */
package com.selnenix.free.todisk.request;

import android.content.Context;
import android.os.Build;

import com.selnenix.free.todisk.base.ToDiskBaseApplication;
import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * FCM 등록 요청
 */
public class RegisterRequest extends BaseRequest {
    private String deviceId;
    private String pushTokenId;
    public RegisterRequest(Context context, String deviceId, String pushTokenId) {
        this.deviceId = deviceId;
        this.pushTokenId = pushTokenId;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("deviceID", deviceId);
        params.put("pushTokenID", pushTokenId);
        params.put("osType", "Android");
        // SDK_INT and the application's version fields become strings by concatenation with an
        // empty string, so SDK level 33 is sent as "33".
        params.put("devType", "" + Build.VERSION.SDK_INT);
        params.put("appVersion", "" + ToDiskBaseApplication.versionCode);
        params.put("appVersionName", "" + ToDiskBaseApplication.versionName);
        Logger.logTagged("DEBUG00", "[RegisterRequest] FCM Register 인자 파람 :  " + params.toString());
        return params;
    }

    /**
     * The response body is discarded, so this class exposes no result fields at all.
     */
    @Override
    protected void parseJson(JSONObject response) {

    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/push_info_send.php";
    }
}
