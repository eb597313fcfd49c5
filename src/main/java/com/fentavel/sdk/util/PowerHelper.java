package com.fentavel.sdk.util;

import android.os.Build;

/**
 * Tells terminal models apart where their hardware is reached differently.
 */
public class PowerHelper {

    public static boolean isZ91() {
        return "Z91".equalsIgnoreCase(Build.MODEL);
    }
}
