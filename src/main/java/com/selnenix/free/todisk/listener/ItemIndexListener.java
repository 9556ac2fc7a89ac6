/*
 * Callback that receives a DownloadRecord along with its position.
 */
package com.selnenix.free.todisk.listener;

import com.selnenix.free.todisk.model.DownloadRecord;

public interface ItemIndexListener {

    void onItemIndex(DownloadRecord item, int pos);

}
