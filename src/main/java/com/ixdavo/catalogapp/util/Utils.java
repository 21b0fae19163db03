/*
 * Shared helpers: a locale-independent money formatter and a conversion from density-independent
 * pixels to pixels.
 */
package com.ixdavo.catalogapp.util;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utils {

    /**
     * Money as 0.00 with a dot, whatever the device's language.
     */
    public static final DecimalFormat mFormatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    public static int dipsToPixels(Context context, int dips) {
        // For example, 10 dips at density 1.5 give 15 pixels; Math.round rounds a half up.
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }
}
