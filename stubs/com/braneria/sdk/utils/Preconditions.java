// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): argument and state checks.
package com.braneria.sdk.utils;

public final class Preconditions {
    public static void checkArgument(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    public static void checkState(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
