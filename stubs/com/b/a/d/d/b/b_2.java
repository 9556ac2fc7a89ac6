// Stands in for Glide 3's GlideDrawable (com.bumptech.glide.load.resource.drawable.GlideDrawable): the app only names the type.
package com.b.a.d.d.b;

public class b_2 {
}
