package unnamed;

import kotlin.Unit;

/**
 * The value a coroutine body or callback returns when it has nothing to return.
 */
public final class UnitValue {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private UnitValue() {
    }
}
