/*
 * Callback that receives the DownloadRecord that was selected.
 */
package com.selnenix.free.todisk.listener;

import com.selnenix.free.todisk.model.DownloadRecord;

public interface ItemSelectListener {

    void onItemSelect(DownloadRecord item);

}
