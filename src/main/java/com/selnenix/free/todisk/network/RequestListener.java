package com.selnenix.free.todisk.network;

import com.a.a.r;

public interface RequestListener {

    void onSuccess(Request result);
    void onError(r error);

}
