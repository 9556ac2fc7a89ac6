/*
 * Asks the server to remove one entry for a user, sending only the user ID and the entry index,
 * with the type choosing which list's delete URL is used. The server's result_code is the only
 * value read back.
 */
package com.selnenix.free.todisk.request;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteRequest extends BaseRequest {

    public String resultCode;
    private String userId;
    private String boardIdx;
    /**
     * Never sent as a parameter; only getUrl reads it.
     */
    private int type;


    public DeleteRequest(String userId, String boardIdx, int type) {
        this.userId = userId;
        this.boardIdx = boardIdx;
        this.type = type;

        Logger.logTagged("DEBUG00", "삭제 인덱스 : " + boardIdx);
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("id", userId);
        params.put("board_idx", boardIdx);


        return params;
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        Logger.logTagged("DEBUG00", "파람 :  "+ json.toString());

        // A response without result_code leaves resultCode null, yet the request still counts as
        // successful because parseJson returned normally.
        if(!json.has("result_code")) {
            return;
        }

        resultCode = json.getString("result_code");
    }

    @Override
    public String getUrl() {
        // type 2 is the purchase list
        if (type == 2) {
            return "http://m.storage.example/mobile/asp_app/android/purchase_delete.php";
        } else {
            return "http://m.storage.example/mobile/asp_app/android/zzim_delete.php";
        }
    }
}
