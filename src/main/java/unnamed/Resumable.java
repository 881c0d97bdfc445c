package unnamed;

/**
 * What a coroutine body resumes when it finishes.
 */
public interface Resumable {
}
