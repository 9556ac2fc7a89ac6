/*
 * Callback reporting a DownloadItem together with a count and an animate flag.
 */
package com.selnenix.free.todisk.listener;

import com.selnenix.free.todisk.model.DownloadItem;

public interface BoardCheckListener {

    void onBoardCheck(DownloadItem downloadItem, int count, boolean animate);

}
