/*
 * Exposes the app's map-receive permission name as a compile-time string constant.
 */
package com.torreren.coralwatch;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.torreren.coralwatch.permission.MAPS_RECEIVE";
    }
}
