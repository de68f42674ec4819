package com.beltavia.worldscenic.cache;

import android.os.Build;

import java.util.Locale;

public class Utils {

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * True when the default locale's country is China, which selects the China endpoints.
     */
    public static boolean isInChina() {
        return Locale.CHINA.getCountry().equals(Locale.getDefault().getCountry());
    }
}
