// Stands in for Volley's Volley (com.android.volley.toolbox.Volley): a(Context, stack) is newRequestQueue,
// built as Volley builds it, without the Volley class (it needs the legacy Apache HTTP classes, absent on API 35).
package com.a.a.a;

import android.content.Context;

import com.a.a.l;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class j {

    public static l a(Context context, com.a.a.a.a.a_2 stack) {
        return new l(new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(stack)));
    }
}
