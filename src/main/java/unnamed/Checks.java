package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kotlin's null checks on parameters and on values returned by platform calls.
 */
public final class Checks {
    private Checks() {
    }

    public static void param(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void value(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }
}
