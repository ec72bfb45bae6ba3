/*
 * Constant permission name strings: the app's own C2D_MESSAGE permission and the platform's
 * DEVICE_POWER.
 */
package com.valrevio.zero;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valrevio.zero.permission.C2D_MESSAGE";
        public static final String DEVICE_POWER=
"android.permission.DEVICE_POWER";
    }
}
