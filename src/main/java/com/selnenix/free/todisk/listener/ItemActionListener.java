/*
 * Callback that receives a DownloadRecord when an action is taken on it.
 */
package com.selnenix.free.todisk.listener;

import com.selnenix.free.todisk.model.DownloadRecord;

public interface ItemActionListener {

    void onItemAction(DownloadRecord item);

}
