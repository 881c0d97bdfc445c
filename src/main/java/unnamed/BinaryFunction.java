package unnamed;

/**
 * A coroutine body as ContextUtilsKt.launch runs it: invoke(scope, completion).
 */
public interface BinaryFunction {
    Object invoke(Object scope, Object completion);
}
