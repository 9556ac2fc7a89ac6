package com.selnenix.free.todisk.listener;

public interface ListCallbacks {

    interface ListActionListener {
        void onItemChanged(Object i, int index);
        void onClear();
    }

}
