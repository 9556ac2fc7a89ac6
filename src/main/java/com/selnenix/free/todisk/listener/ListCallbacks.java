/*
 * Holds ActionListener, which has a download-completed callback with an index and a clear
 * callback.
 */
package com.selnenix.free.todisk.listener;

public interface ListCallbacks {

    interface ActionListener {
        void onDownloadFileCompleted(Object i, int index);
        void onClear();
    }

}
