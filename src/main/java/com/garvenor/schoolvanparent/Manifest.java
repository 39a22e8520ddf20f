/*
 * Supplies the permission name that guards the child screen's notification receiver.
 */
package com.garvenor.schoolvanparent;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.snap.parents.permission.C2D_MESSAGE";
    }
}
