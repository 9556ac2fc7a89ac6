/*
 * Submits a payment request for one board entry on behalf of a user id, then reads result_code and
 * an optional message from the reply.
 */
package com.selnenix.free.todisk.request;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

/**
* 재결재
*/
public class RePayRequest extends BaseRequest {
    public String id;
    public int boardIdx;
    public String msg;
    public String resultCode;

    public RePayRequest(String id, int boardIdx) {
        this.id = id;
        this.boardIdx = boardIdx;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("id", id);
        // The board index is sent as its decimal string, so 42 becomes "42".
        params.put("board_idx", String.valueOf(boardIdx));
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) throws JSONException {
        Logger.logTagged("DEBUG00", "[RePayRequest] 파람 :  " + response.toString());
        if (!response.has("result_code")) {
            return;
        }

        // msg is read only after result_code is confirmed present, so a reply that lacks
        // result_code leaves both msg and resultCode null.
        if (!response.isNull("msg")) {
            // Decoded with the platform default charset.
            msg = URLDecoder.decode(response.getString("msg"));
        }
        resultCode = response.getString("result_code");
    }

    @Override
    public String getUrl() {
        return "http://m.filestore.example/mobile/asp_app/android/purchase.php";
    }
}
