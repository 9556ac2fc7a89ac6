/*
 * Callback that receives the View that was clicked.
 */
package com.selnenix.free.todisk.listener;

import android.view.View;

public interface ViewClickListener {

    void onViewClick(View view);

}
