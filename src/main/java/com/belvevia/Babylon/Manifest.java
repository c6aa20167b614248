/*
 * Holds permission name strings for this package as constants that other code can refer to by
 * field.
 */
package com.belvevia.Babylon;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.belvevia.Babylon.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="com.belvevia.Babylon.permission.MAPS_RECEIVE";
    }
}
