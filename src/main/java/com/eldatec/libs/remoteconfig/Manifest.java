/*
 * Exposes the app's C2D_MESSAGE permission name as a constant here.
 */
package com.eldatec.libs.remoteconfig;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyrator.battletanksbeta.permission.C2D_MESSAGE";
    }
}
