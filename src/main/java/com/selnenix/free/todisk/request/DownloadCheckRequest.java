/*
 * Sends a user ID and entry index to the purchase check URL and reads back a result code and an
 * optional message. Both fields stay null when the response has no result_code.
 */
package com.selnenix.free.todisk.request;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCheckRequest extends BaseRequest {

    public String resultCode;
    public String userId;
    public int boardIdx;
    public String message;

    public DownloadCheckRequest(String userId, int boardIdx) {
        this.userId = userId;
        this.boardIdx = boardIdx;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("id", userId);
        params.put("board_idx", String.valueOf(boardIdx));

        return params;
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        Logger.logTagged("DEBUG00", "[DownLoadCheckRequest] 파람 :  "+ json.toString());

        if(!json.has("result_code")) {
            return;
        }

        // isNull covers both a missing msg and a JSON-null msg, so message stays null in either
        // case.
        if (!json.isNull("msg")) {
            // The one-argument decode uses the platform default charset, unlike the euc-kr
            // decoding in DataListRequest.
            message = URLDecoder.decode(json.getString("msg"));
        }

        resultCode = json.getString("result_code");
    }

    @Override
    public String getUrl() {
        return "http://m.storage.example/mobile/asp_app/android/purchase_check.php";
    }
}
