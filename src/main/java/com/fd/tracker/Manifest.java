/*
 * Exposes permission names as string constants for use in code.
 */
package com.fd.tracker;

public final class Manifest {
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
        /**
         * Scoped under this package's own name, unlike the platform permission above.
         */
        public static final String JPUSH_MESSAGE="com.fd.tracker.permission.JPUSH_MESSAGE";
    }
}
