/*
 * Base for cursor adapters that show contact pictures: it keeps the ImageLoader given at
 * construction and forwards picture loads and pause requests to it, so subclasses only call
 * loadImage from bindView.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.zalteria.sdk.android.ContactEntry;

public abstract class ContactBaseAdapter extends CursorAdapter {

    private ImageLoader mImgLoader;

    public ContactBaseAdapter(Context context, Cursor c, boolean autoRequery, ImageLoader imageLoader) {
        super(context, c, autoRequery);
        mImgLoader = imageLoader;
    }

    public void loadImage(long id, BezelImageView image, int adapterposition) {
        mImgLoader.loadImage(id, image, adapterposition);
    }

    public void loadImage(ContactEntry contact, BezelImageView image, int adapterposition) {
        mImgLoader.loadImage(contact, image, adapterposition);
    }

    /**
     * Passes the pause flag straight to the loader, so it affects every row this adapter loads.
     */
    public void setPauseWork(boolean pause) {
        mImgLoader.setPauseWork(pause);
    }
}
