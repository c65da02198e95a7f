/*
 * Holds the app's permission name string as a constant in a nested class.
 */
package com.rennobex.tester;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.rennobex.tester.permission.C2D_MESSAGE";
    }
}
