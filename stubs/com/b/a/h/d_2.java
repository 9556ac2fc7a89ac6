// Stands in for Glide 3's RequestListener (com.bumptech.glide.request.RequestListener):
// a(resource, ...) is onResourceReady, a(Exception, ...) is onException.
package com.b.a.h;

import com.b.a.h.b.j;

public interface d_2<T, R> {

    boolean a(R resource, T model, j<R> target, boolean isFromMemoryCache, boolean isFirstResource);

    boolean a(Exception e, T model, j<R> target, boolean isFirstResource);
}
