/*
 * Posts the user ID, password and entry index to the payment URL and reads back a result code and
 * an optional message. Both are only filled when result_code is present.
 */
package com.selnenix.free.todisk.request;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest extends BaseRequest {

    public String resultCode;
    private String userId;
    private String password;
    public int boardIdx;
    public String message;


    public PaymentRequest(String userId, String password, int boardIdx) {
        this.userId = userId;
        this.password = password;
        this.boardIdx = boardIdx;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("id", userId);
        params.put("pw", password);
        params.put("board_idx", String.valueOf(boardIdx));

        return params;
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        Logger.logTagged("DEBUG00", "[DisOnPayMentRequest] 파람 :  "+ json.toString());


        // Without result_code the request still counts as successful but resultCode stays null, so
        // callers must check for null.
        if(!json.has("result_code")) {
            return;
        }

        resultCode = json.getString("result_code");

        if (!json.isNull("msg")) {
            // The one-argument decode uses the platform default charset rather than euc-kr.
            message = URLDecoder.decode(json.getString("msg"));
        }
    }

    @Override
    public String getUrl() {
        return  "http://m.storage.example/mobile/asp_app/android/zzim_payment.php";
    }
}
