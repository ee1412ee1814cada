/*
 * Glide module that asks Glide to decode images as 32-bit ARGB_8888 where possible, leaving
 * everything else at defaults.
 */
package com.ralronex.narodnamuzika;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// decode images as ARGB_8888 where possible
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide registers no extra components.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
