/*
 * Exposes two fixed integer constants, 1 and 2, through static accessor methods.
 */
package com.belvivan.Util;

public class AppCompat {
   static final int COMPAT_NUMBER = 1;
   static final int COMPAT_N_NUMBER = 2;
    public static int COMPAT() {
        return COMPAT_NUMBER;
    }

    public static int COMPAT_N(){ return COMPAT_N_NUMBER;}
}
