/*
 * Common checked base for the authentication errors AuthClient throws after checking server status
 * codes; it is abstract, so only its subclasses are thrown.
 */
package krc.itv.auth;

public abstract class AuthException extends Exception {

	public AuthException() {
		super();
	}

	public AuthException(String message) {
		super(message);
	}

	public AuthException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthException(Throwable cause) {
		super(cause);
	}

	public AuthException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
