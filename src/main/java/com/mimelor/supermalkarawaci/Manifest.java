/*
 * Declares the C2D_MESSAGE permission string, read as Manifest.permission.C2D_MESSAGE.
 */
package com.mimelor.supermalkarawaci;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
