/*
 * Checked error for refused user credentials, thrown on a 400 invalid_grant token response and on
 * a 400 or 403 password reset that is not a pending retry; getAccessToken retries once after the
 * first one.
 */
package krc.itv.auth;

public class IncorrectUsernameOrPasswordException extends AuthException {

	public IncorrectUsernameOrPasswordException() {
		super();
	}

	public IncorrectUsernameOrPasswordException(String message) {
		super(message);
	}

	public IncorrectUsernameOrPasswordException(String message, Throwable cause) {
		super(message, cause);
	}

	public IncorrectUsernameOrPasswordException(Throwable cause) {
		super(cause);
	}

	public IncorrectUsernameOrPasswordException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
