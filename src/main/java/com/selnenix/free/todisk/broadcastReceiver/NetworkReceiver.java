/*
 * Logs connectivity broadcasts and reports whether Wi-Fi is connected or connecting. When it is
 * not, it logs the broadcast's no-connectivity flag instead. Nothing is stored and no other
 * component is notified.
 */
package com.selnenix.free.todisk.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnenix.free.todisk.util.Logger;

public class NetworkReceiver extends BroadcastReceiver {

    /********************* 네트워크 상태 변화 수신 *******************/

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        Logger.logTagged("DEBUG00", "[NetworkReceiver]  : " + strAction);

        if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only the Wi-Fi network is examined, so a live mobile connection still falls into the
            // disconnected branch.
            NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Wi-Fi 접속시
            if (mWifi != null && mWifi.isConnectedOrConnecting()) {
                Logger.logTagged("DEBUG00", "[NetworkReceiver] 와이파이연결");
            }
            // Wi-Fi 미접속시
            else {
                // Defaults to false when the extra is absent; true means the system reports no
                // network of any kind.
                boolean bFlag = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
                Logger.logTagged("DEBUG00", "[NetworkReceiver]  와이파이끊김 : " + bFlag);
            }
        }
    }
}
