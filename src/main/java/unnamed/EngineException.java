package unnamed;

/**
 * Failure of the engine, e.g. a resource that cannot be loaded.
 */
public class EngineException extends RuntimeException {
	/**
	 * This exception is unchecked, so loaders can declare it without forcing callers to catch it.
	 */
	public EngineException(String message) {
		super(message);
	}
}
