package com.alvovo.manalon;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Helper class for modified configuration of Glide
 */
public class GlideConfiguration implements GlideModule
{
	/**
	 * With ARGB_8888, decoded bitmaps take four bytes per pixel.
	 */
	@Override
	public final void a(final GlideBuilder builder)
	{
		// Prefer higher quality over memory savings
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
