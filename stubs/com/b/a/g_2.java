// Stands in for Glide 3 (com.bumptech.glide.Glide) under its obfuscated name: b(Context) is with(Context);
// the nested wrappers carry the request chain the app calls (load, into, asBitmap, listener).
package com.b.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.b.a.d.d.b.b_2;
import com.b.a.h.b.g;
import com.b.a.h.d_2;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class g_2 {

    public static Manager b(Context context) {
        return new Manager(Glide.with(context));
    }

    // RequestManager: a(String) is load(String).
    public static class Manager {
        private final RequestManager manager;

        Manager(RequestManager manager) {
            this.manager = manager;
        }

        public Builder a(String model) {
            return new Builder(manager.load(model));
        }
    }

    // DrawableTypeRequest<String>: a(ImageView) into, j() asBitmap, a(d_2) listener; b() and d() keep the request as is.
    public static class Builder {
        private final DrawableTypeRequest<String> request;
        private DrawableRequestBuilder<String> builder;

        Builder(DrawableTypeRequest<String> request) {
            this.request = request;
            this.builder = request;
        }

        public void a(ImageView view) {
            builder.into(view);
        }

        public BitmapBuilder j() {
            return new BitmapBuilder(request.asBitmap());
        }

        public Builder b() {
            return this;
        }

        public Builder d() {
            return this;
        }

        // The listener gets the drawable wrapped in b_2; the target is not handed on.
        public Builder a(final d_2<String, b_2> listener) {
            builder = builder.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return listener.a(e, model, null, isFirstResource);
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                               boolean isFromMemoryCache, boolean isFirstResource) {
                    return listener.a(new b_2(), model, null, isFromMemoryCache, isFirstResource);
                }
            });
            return this;
        }
    }

    // BitmapTypeRequest<String>: a(g) is into(Target).
    public static class BitmapBuilder {
        private final BitmapTypeRequest<String> request;

        BitmapBuilder(BitmapTypeRequest<String> request) {
            this.request = request;
        }

        public g<Bitmap> a(g<Bitmap> target) {
            return request.into(target);
        }
    }
}
