package krc.itv.auth;

public class AuthKeyGenerator {

	static {
		// Loads the native authutil library on first use of this class. A missing library raises
		// UnsatisfiedLinkError.
		System.loadLibrary("authutil");
	}

    /**
     * Computes an auth key in the native authutil library.
     */
	public static native String getAuthKey(String source);
}
