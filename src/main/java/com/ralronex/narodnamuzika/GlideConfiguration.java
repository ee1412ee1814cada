package com.ralronex.narodnamuzika;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
	/**
	 * Prefers ARGB_8888 decoding for better image quality, at twice the memory of RGB_565.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		// decode images as ARGB_8888 where possible
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
