// Stands in for Glide 3's SimpleTarget (com.bumptech.glide.request.target.SimpleTarget): a(resource, animation)
// is onResourceReady.
package com.b.a.h.b;

import com.b.a.h.a.c_2;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public abstract class g<Z> extends SimpleTarget<Z> {

    public abstract void a(Z resource, c_2<? super Z> glideAnimation);

    @Override
    public void onResourceReady(Z resource, final GlideAnimation<? super Z> glideAnimation) {
        c_2<Z> animation = glideAnimation == null ? null : glideAnimation::animate;
        a(resource, animation);
    }
}
