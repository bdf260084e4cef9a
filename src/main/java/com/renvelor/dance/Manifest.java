/*
 * Holds one constant, the app's custom permission name string.
 */
package com.renvelor.dance;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.renvelor.dance.permission.JPUSH_MESSAGE";
    }
}
