/*
 * Caches typefaces loaded from app assets, keyed by asset path, so each font that loads
 * successfully is read from assets only once.
 */
package com.mimelor.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

public class TypefacePlus {

    private static final String TAG = "TypefacePlus";
    private static HashMap<String, Typeface> s_fontsHashMap;

    private TypefacePlus() {
    }

    public static Typeface getTypeface(Context context, String customFont) {
        Typeface typeFace = null;

        // The map is created lazily on the first call and kept in a static field shared by all
        // callers.
        if (s_fontsHashMap == null)
            s_fontsHashMap = new HashMap<String, Typeface>();

        if (s_fontsHashMap.containsKey(customFont)) {
            typeFace = s_fontsHashMap.get(customFont);
        } else {
            // get typeface from assets and put to hashtable

            try {
                typeFace = Typeface.createFromAsset(context.getAssets(), customFont);
                s_fontsHashMap.put(customFont, typeFace);
            } catch (Exception ex) {
                Log.d(TAG, "Could not get typeface: " + ex.getMessage());
            }

        }

        return typeFace;
    }

}
