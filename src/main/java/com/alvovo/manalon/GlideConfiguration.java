package com.alvovo.manalon;

import android.content.Context;

import com.bumptech.glide.Glide;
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
	public final void applyOptions(final Context context, final GlideBuilder builder)
	{
		// Prefer higher quality over memory savings
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide)
	{
		// Glide's default components are kept.
	}
}
