/*
 * Handles an install-referrer broadcast whose "referrer" extra is URL-encoded. It decodes the
 * extra and parses it as a query string. It stores the "apptree" and "sub_info" values in
 * Preferences independently. Only when both are present does it send them to the server through
 * SendApptreeInfoRequest, along with the device UUID and model. Every failure inside the main
 * block is logged and swallowed, so the receiver never throws from there.
 */
package com.selnenix.free.todisk.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.network.Request;
import com.selnenix.free.todisk.request.SendApptreeInfoRequest;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.net.URLDecoder;

/********************* PLAY 스토어 EXTRAS 수신 *******************/
public class MultipleInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logTagged("DEBUG00", "[MultipleInstallReceiver] onReceive()");

        // Null when the extra is absent; URLDecoder.decode then throws, which the catch below
        // absorbs, and nothing is stored.
        String referrerString = intent.getStringExtra("referrer"); // utf-8로 인코딩 되어있음
        Logger.logTagged("DEBUG00", "[MultipleInstallReceiver] referrer : " + referrerString);

        // PLAY 스토어에서 받은 referrer 를 utf-8 디코딩
        String bundle = null;
        String apptreeValue = null;
        String subinfoValue = null;

        try {
            bundle = URLDecoder.decode(referrerString, "utf-8");
            Logger.logTagged("DEBUG00", "[MultipleInstallReceiver] bundle.replace : " + bundle);

            // 파라메터 키 값만 사용 할 수 있도록 URI 변경을 하기위해... 요청URL은 의미없는 임시값임..
            Uri uri = Uri.parse("http://www.appshare.example/app.php?" + bundle);
            // getQueryParameter returns null for a missing key and percent-decodes the value again
            // on top of the URLDecoder pass above.
            apptreeValue = uri.getQueryParameter("apptree");
            subinfoValue = uri.getQueryParameter("sub_info");
            Logger.logTagged("DEBUG00", "[MultipleInstallReceiver] apptreeValue, subinfoValue  : " + apptreeValue + " / " + subinfoValue);

            // Each value is persisted on its own, so a referrer carrying only one of the two keys
            // still overwrites that stored value.
            if (apptreeValue != null) {
                Preferences.putString("APPTREE_VALUE", apptreeValue);
            }
            if (subinfoValue != null) {
                Preferences.putString("SUB_INFO_VALUE", subinfoValue);
            }

            // 두 파라메터 값이 모두 넘어 올 경우에만 서버로 전송..
            if (apptreeValue != null && subinfoValue != null) {
                // 서버에 전송..
                SendApptreeInfoRequest request = new SendApptreeInfoRequest(apptreeValue, subinfoValue, AppCommon.getDeviceUuid(context), Build.MODEL);
                // The outcome of the request does not change what was stored above; the listener
                // returns 0 whatever the response.
                request.execute(new BaseRequest.ResponseListener() {
                    @Override
                    public int onResponse(Request request) {
                        request.isSuccess();
                        return 0;
                    }
                });
            }

        } catch (Exception e) {
            // Covers decoding, parsing, preference writes and starting the request.
            Logger.logError("DEBUG00", "[MultipleInstallReceiver] error : " + e);
        }

        Logger.logTagged("DEBUG00", "[MultipleInstallReceiver] Pref - apptreeValue, subinfoValue  : " + Preferences.getString("APPTREE_VALUE") + " / " + Preferences.getString("SUB_INFO_VALUE"));

    }
}
