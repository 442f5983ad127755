/*
 * Holds one permission name string as a compile-time constant.
 */
package com.ixrinor.yes_institute;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixrinor.yes_institute.permission.C2D_MESSAGE";
    }
}
