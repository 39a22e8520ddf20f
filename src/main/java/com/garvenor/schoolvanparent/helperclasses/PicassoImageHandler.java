package com.garvenor.schoolvanparent.helperclasses;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Hands out the one Picasso instance that every screen loads its photos with.
 */
public class PicassoImageHandler
{
    public static Picasso getSharedInstance(Context ctx)
    {
        return Picasso.with(ctx);
    }
}
