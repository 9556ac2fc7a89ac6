/*
 * Looks up a socket server address for a member. It sends mbId plus a fixed mode value, and reads
 * ip and port from the reply.
 */
package com.selnenix.free.todisk.request;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.util.Logger;

/**
 * 소켓 서버 IP/PORT 요청
 */
public class SocketInfoRequest extends BaseRequest {
    public String resultCode;
    /**
     * ip starts empty and port starts null, so a reply without either keeps these values, and
     * callers must check for both.
     */
    public String ip = "";
    public Integer port;
    public String mbId;
    public SocketInfoRequest(String mbId) {
        this.mbId = mbId;
    }

    @Override
    public List getItems() {
        return null;
    }

    @Override
    public Map buildParams(Map<String, String> params) {
        params.put("mbId", mbId);
        // mode is always sent as "androidIc".
        params.put("mode", "androidIc");
        return params;
    }

    @Override
    protected void parseJson(JSONObject response) throws JSONException {
        Logger.logTagged("DEBUG00", "[GetSocketInfoRequest] 파람 :  " + response.toString());
        if (!response.has("result_code")) {
            return;
        }
        resultCode = response.getString("result_code");
        if (!response.isNull("ip")) {
            ip = response.getString("ip");
        }
        if(!response.isNull("port")) {
            // port is a boxed Integer, so it stays null until the reply supplies a value; getInt
            // throws JSONException if that value cannot be read as an int.
            port = response.getInt("port");
        }
    }

    @Override
    public String getUrl() {
        return "http://www.filestore.example/_application/get_data.php";
    }
}
