// Stands in for Glide 3's GlideDrawable (com.bumptech.glide.load.resource.drawable.GlideDrawable): holds the loaded one.
package com.b.a.d.d.b;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

public class b_2 {

    public final GlideDrawable drawable;

    public b_2(GlideDrawable drawable) {
        this.drawable = drawable;
    }
}
