package com.weldemex.eslive;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Makes Glide generate {@link GlideApp} for this package.
 */
@GlideModule
public final class LiveGlideModule extends AppGlideModule {
}
