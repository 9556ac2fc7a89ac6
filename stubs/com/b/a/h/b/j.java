// Stands in for Glide 3's Target (com.bumptech.glide.request.target.Target); used only as a type.
package com.b.a.h.b;

import com.bumptech.glide.request.target.Target;

public interface j<R> extends Target<R> {
}
