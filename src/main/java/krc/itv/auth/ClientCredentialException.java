/*
 * Checked error AuthClient throws when the server answers 401 to a username or password request,
 * or 401 or 403 to a token request, meaning the client ID or secret was refused.
 */
package krc.itv.auth;

public class ClientCredentialException extends AuthException {

	public ClientCredentialException() {
	}

	public ClientCredentialException(String message) {
		super(message);
	}

	public ClientCredentialException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClientCredentialException(Throwable cause) {
		super(cause);
	}

	public ClientCredentialException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
