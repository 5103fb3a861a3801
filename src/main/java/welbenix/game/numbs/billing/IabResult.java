/*
 * Immutable outcome passed to every IabHelper listener; isFailure is always the negation of
 * isSuccess.
 */
package welbenix.game.numbs.billing;

/**
 * The outcome of an in-app billing operation.
 */
public class IabResult {
	private final boolean success;
	private final String message;

	public IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	public String getMessage() {
		return message;
	}
}
