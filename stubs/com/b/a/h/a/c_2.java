// Stands in for Glide 3's GlideAnimation (com.bumptech.glide.request.animation.GlideAnimation).
package com.b.a.h.a;

import com.bumptech.glide.request.animation.GlideAnimation;

public interface c_2<R> extends GlideAnimation<R> {
}
