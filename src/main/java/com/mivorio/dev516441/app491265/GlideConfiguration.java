package com.mivorio.dev516441.app491265;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Says nothing of what the one-letter types are; only the field write below is shown.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Sets the builder's field g to PREFER_ARGB_8888.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
