package com.callator.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.callator.android.R;
import com.callator.android.model.Country;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Country flags (drawables named after the lower-case ISO code, "do" as do_flag) and names.
 */
public class ThumbnailCache {
    private static ThumbnailCache instance;

    private final HashMap<String, Bitmap> flags = new HashMap<String, Bitmap>();

    public static synchronized ThumbnailCache getInstance() {
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    /**
     * The names of a list of countries, in the list's order.
     */
    public static String[] getCountryNames(ArrayList countries) {
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Country) countries.get(i)).getName();
        }
        return names;
    }

    /**
     * The flag of a country by ISO code; the unknown flag when there is none.
     */
    public synchronized Bitmap getThumbnail(Context context, String iso) {
        String name = iso.toLowerCase(Locale.US);
        Bitmap flag = flags.get(name);
        if (flag == null) {
            int id = context.getResources().getIdentifier("do".equals(name) ? "do_flag" : name, "drawable",
                    context.getPackageName());
            flag = BitmapFactory.decodeResource(context.getResources(), id != 0 ? id : R.drawable.unknown);
            flags.put(name, flag);
        }
        return flag;
    }

    /**
     * The name of a country by ISO code, in the device's language.
     */
    public String getLabel(Context context, String iso) {
        return new Locale("", iso).getDisplayCountry();
    }
}
