/*
 * Holds the custom permission name as a string constant.
 */
package com.teldavik.rw.optimizer;

public final class Manifest {
    public static final class permission {
        public static final String SERVICE = "com.ixvirio.hotspot.permission.SERVICE";
    }
}
