/*
 * Gets and caches OAuth2 access tokens for one client ID against one API root, using an account
 * tied to the device. The constructor loads or creates the Preference file for apiRootURL plus
 * clientId, and stores a key built from the device MAC address and client ID. The first time
 * getAccessToken sees an instance ID, it fetches a username for that key, resets the password to a
 * random value and commits. It then requests a password-grant token and caches it in a static map.
 * Both static maps are guarded by the preferences lock, so AuthClient objects with the same
 * instance ID share one Preference and one cached token.
 */
package krc.itv.auth;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance of AuthClient can only be responsible for one client ID.
 * When creating the instance, it needs to pass clientId and clientSecret.
 */
public class AuthClient {

	/**
	 * Property keys in the Preference file; USERNAME is also the JSON field read from the username
	 * response, and PASSWORD_NEW holds a password that has been sent but not yet confirmed during
	 * a reset.
	 */
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String KEY = "key";
	private static final String PASSWORD_NEW = "newPassword";
    /**
     * Username value whose state is never committed to disk: every commit below is skipped while
     * the stored username equals it.
     */
    private static final String ANONYMOUS = "anonymous";

	private static final Logger logger = Logger.getLogger(AuthClient.class.getName());

	/**
	 * Cached token per instance ID; an instance ID with no entry here is what makes getAccessToken
	 * run the username and password setup.
	 */
	private static final Map<String, AccessToken> instances = new HashMap<>();
    /**
     * One Preference per instance ID, shared by all objects with the same root URL and client ID;
     * this map is also the lock for both maps.
     */
    private static final Map<String, Preference> preferences = new HashMap<>();

    private final Preference preference;
    private final String apiRootURL;
    private final String clientId;
    private final String clientSecret;
    private final String instanceId;
    private final Context context;

	/**
	 * Command-line check. The args are apiRootURL, clientId, clientSecret and the storage folder;
	 * with a null Context the MAC comes from network interfaces or eth0, and the User-Agent holds
	 * only the library part.
	 */
	public static void main(String[] args) throws IOException, ClientCredentialException, IncorrectUsernameOrPasswordException, JSONException {
		AuthClient client = new AuthClient(null, args[0], args[1], args[2], args[3]);
		System.out.printf("apiRootURL = %s\nclientId = %s\nclientSecret = %s\nprop folder path = %s\n", args[0], args[1], args[2], args[3]);
		System.out.printf("device id = %s\n", client.getDeviceId());
		System.out.printf("access token = %s\n", client.getAccessToken());
		System.out.printf("username = %s\n", client.getUsername());
		System.out.printf("device key = %s\n", client.getDeviceKey());
	}

    /**
     *
     * @param context Must initialize with your application Context.
     * @param apiRootURL root URL of the API
     * @param clientId client ID
     * @param clientSecret client secret
     * @param storagePath The path to store username, password, key. Storing under private path may cause to lose data when user uninstalls application.
     * @throws IOException if the stored preferences cannot be read or the client credentials are too long for this Android version
     */
    public AuthClient(Context context, String apiRootURL, String clientId, String clientSecret, String storagePath) throws IOException {
        this.apiRootURL = apiRootURL;
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Applies only when a Context is given and the API level is below 14; for example, a
        // 20-character id and a 40-character secret give 60 and throw.
        if(context != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int length = 0;
            if(clientId != null)
                length += clientId.length();
            if(clientSecret != null)
                length += clientSecret.length();
            if(length > 55){
                throw new IOException("Android version smaller than 14 doesn't support clientId + clientSecret length longer than 55");
            }
        }
        // For example, root R and client C give "R-C"; this is the key into both static maps.
        this.instanceId = apiRootURL + "-" + clientId;
        synchronized (preferences) {
            // A later AuthClient with the same instance ID reuses this Preference, even if its
            // storagePath differs.
            if (preferences.containsKey(this.instanceId)) {
                this.preference = preferences.get(this.instanceId);
            }
            else {
                // The file name uses only clientId, so two root URLs with the same client ID and
                // folder point at the same file, though they get separate Preference objects.
                this.preference = new Preference(new File(storagePath, "." + clientId));
                preferences.put(this.instanceId, this.preference);
            }

            // The key is computed only when none is stored, and it stays in memory until the next
            // commit; getAuthKey can throw its IOException unwrapped through sneakyThrow.
            if (this.preference.getProperty(KEY) == null) {
                String key = getAuthKey(context, clientId);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.INFO, "No key exists, create one.");
                }
                this.preference.setProperty(KEY, key);
            }
        }
    }

    /**
     * Obtain access token. Prior to access token request, username will be re-fetched when the stored key matches the device key or no username exists.
     * Access token request failed due to password wrong, and password will be reset.
     */
	public AccessToken getAccessToken() throws IOException, ClientCredentialException, IncorrectUsernameOrPasswordException, JSONException {

        // The whole method runs under the shared lock, so setup and renewal network calls are
        // serialised across all AuthClient objects.
        synchronized (preferences) {
            if (!instances.containsKey(this.instanceId)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.INFO, "Create new AuthClient instance");
                }
                // The key is recomputed to compare it with the stored one; if they differ and a
                // username is stored, the stored username is kept and not fetched again.
                String key = getAuthKey(context, clientId);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.INFO, "Device auth key computed.");
                }
                if (this.preference.getProperty(KEY).equals(key) || !this.preference.containsKey(USERNAME)) {
                    String username = getUsername(this.preference.getProperty(KEY));
                    // Null comes from a 403 (the key is already bound), in which case any stored
                    // username stays as it is.
                    if (username != null) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.INFO, String.format("Username = %s", username));
                        }
                        this.preference.setProperty(USERNAME, username);
                    }
                }
                // The password is reset every time setup runs, even when the username was already
                // known; reset posts the stored username, or an empty one if none exists.
                this.preference.setProperty(PASSWORD, resetPassword());
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.INFO, String.format("Reset password"));
                }
                if(!ANONYMOUS.equals(this.preference.getProperty(USERNAME)))
                    this.preference.commit();
            }
            else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.INFO, "Use existing AuthClient instance");
                }
            }

            // Reached on every call; a cached token that has not expired is returned without any
            // network request.
            AccessToken token = instances.get(this.instanceId);
            if (token == null || token.isExpired()) {
                if (token == null && logger.isLoggable(Level.FINE)) {
                    logger.log(Level.INFO, "Access token is null, renew.");
                }

                if (token != null && token.isExpired() && logger.isLoggable(Level.FINE)) {
                    logger.log(Level.INFO, "Access token is expired, renew.");
                }

                try {
                    token = renewAccessToken();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.INFO, "Access token got.");
                    }
                } catch (IncorrectUsernameOrPasswordException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.INFO, "Incorrect username or password when renewing token.");
                    }
                    this.preference.setProperty(PASSWORD, resetPassword());
                    if(!ANONYMOUS.equals(this.preference.getProperty(USERNAME)))
                        this.preference.commit();
                    token = renewAccessToken();

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.INFO, "Access token got.");
                    }
                }

                // Storing the token here also marks setup as done for this instance ID, so later
                // calls skip the username and password steps.
                instances.put(this.instanceId, token);
            }

            return token;
        }
	}

    /**
     * Obtain device identity, the part of the device key before the first ":".
     * @return null if no key is stored or the key has no ":"
     */
    public String getDeviceId() {
        // The stored key is Base64 of "MAC:sign", so a decoded value "M:S" gives "M".
        String key = getDeviceKey();
        if(key == null) return null;

        String keyDecode = null;
        // If android.util.Base64 cannot be loaded, the commons-codec decoder is used instead.
        try {
            keyDecode = new String(Base64.decode(key, Base64.DEFAULT));
        } catch (NoClassDefFoundError e) {
            keyDecode = new String(org.apache.commons.codec.binary.Base64.decodeBase64(key));
        }

        if (!keyDecode.contains(":")) return null;

        return keyDecode.split(":")[0];
    }

	/**
	 * Returns the raw stored key, which is null only if none was stored or computed.
	 */
	public String getDeviceKey() {
		return this.preference.getProperty(KEY);
	}

    /**
     * Return server responded username.
     * @return null : If no username is stored
     */
    public String getUsername(){
        return this.preference.getProperty(USERNAME, null);
    }

    /**
     * Let next API call get new access token because current processing access token seems invalid.
     */
    void invalidateAccessToken() {
        // Under the lock that getAccessToken holds, as both change the shared map and Preference.
        synchronized (preferences) {
            // Sets the cached token's expiry to now, so the next getAccessToken renews it instead
            // of returning it.
            AccessToken token = instances.get(this.instanceId);
            if (token != null) {
                token.setExpiredDate(new Date());
            }
            // an anonymous username is dropped so that it is fetched again.
            if(ANONYMOUS.equals(this.preference.getProperty(USERNAME))){
                this.preference.remove(USERNAME);
                // Removing the entry makes the next getAccessToken run full setup again: fetch a
                // username, then reset the password.
                instances.remove(this.instanceId);
            }
        }
    }

	/**
	 * POSTs the device key as form field key to /user/username. On 200 it returns the username
	 * from the JSON body, on 403 null, on 401 ClientCredentialException, and on any other status
	 * or an unparseable 200 body IOException.
	 */
	private String getUsername(String key) throws IOException, ClientCredentialException {

		HttpURLConnection connection = (HttpURLConnection)new URL(apiRootURL + "/user/username").openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		// Replaces the process-wide default Authenticator on each request; a fresh
		// ClientCredential answers one challenge with the client ID and secret.
		Authenticator.setDefault(new ClientCredential());
		connection.setDoOutput(true);
        setUserAgent(connection);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
		writer.write("key=");
		writer.write(URLEncoder.encode(key, "utf-8"));
		writer.close();
		
		String username = null;

		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// responses a username.

			String json = IOUtils.copy(connection.getInputStream());
			try {
				JSONObject data = new JSONObject(json);
				username = data.getString(USERNAME);
			} catch (JSONException e) {
				throw new IOException(String.format("Incorrect server response: %s", json), e);
			}
		}
		else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// client id and client secret wrong.
			throw new ClientCredentialException(String.format("Server response: %s, %s", connection.getResponseCode(), connection.getResponseMessage()));

		}
		else if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
			// key already bind to a username.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, String.format("Server responses 403, it means the username has already been taken."));
			}
		}
		else {
			throw new IOException(String.format("Server response: %s, %s", connection.getResponseCode(), connection.getResponseMessage()));
		}
		return username;
	}

	/**
	 * Makes an 8-character random password. If a PASSWORD_NEW from an earlier reset is still
	 * stored, that pending value is tried as the old password first (change = true).
	 */
	private String resetPassword() throws IOException, ClientCredentialException, IncorrectUsernameOrPasswordException {
		synchronized (this.preference) {
			return reset(IOUtils.randomText(8), this.preference.containsKey(PASSWORD_NEW));
		}
	}

	/**
	 * Two-step change. In the non-change path the new password is saved as PASSWORD_NEW and
	 * committed before sending, so if the server accepts it but the process stops, the next run
	 * can use it as the old password. The caller stores the returned value as PASSWORD.
	 */
	private String reset(String newPassword, boolean change) throws IOException, ClientCredentialException, IncorrectUsernameOrPasswordException {

		HttpURLConnection connection = (HttpURLConnection)new URL(apiRootURL + "/user/password").openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		Authenticator.setDefault(new ClientCredential());
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        setUserAgent(connection);
		connection.setDoOutput(true);

		StringBuilder builder = new StringBuilder();
		String oldPassword;
		
		if (change) {
			oldPassword = this.preference.getProperty(PASSWORD_NEW, "");
			// do not commit, if some errors before connection.getOutputStream().write.
		}
		else {
			// A missing PASSWORD gives an empty old password.
			oldPassword = this.preference.getProperty(PASSWORD, "");
			this.preference.setProperty(PASSWORD_NEW, newPassword);
            if(!ANONYMOUS.equals(this.preference.getProperty(USERNAME)))
                this.preference.commit();
		}
		builder.append("username=");
		// The form body is username, password (old) and new_password, each URL-encoded as UTF-8.
		builder.append(URLEncoder.encode(this.preference.getProperty(USERNAME, ""), "utf-8"));
		builder.append("&password=");
		builder.append(URLEncoder.encode(oldPassword, "utf-8"));
		builder.append("&new_password=");
		builder.append(URLEncoder.encode(newPassword, "utf-8"));
		
		connection.getOutputStream().write(builder.toString().getBytes());

		OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
		writer.write(builder.toString());

		// On 200 the pending entry is dropped in memory only; the caller's commit writes that
		// removal together with the new PASSWORD.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// password reset successfully.
			this.preference.remove(PASSWORD_NEW);
		}
		else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// client id and client secret wrong.
			throw new ClientCredentialException(String.format("Server response: %s, %s", connection.getResponseCode(), connection.getResponseMessage()));
		}
		else if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN || connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
			// password may incorrect.
			if (change) {
				// Recursion is at most one level, because the retry passes change = false and so
				// uses PASSWORD as the old password and re-saves newPassword as pending.
				return reset(newPassword, false);
			}
			else {
				throw new IncorrectUsernameOrPasswordException(String.format("Server response: %s, %s", connection.getResponseCode(), connection.getResponseMessage()));
			}
		}
		else {
			throw new IOException(String.format("Server response: %s, %s", connection.getResponseCode(), connection.getResponseMessage()));
		}

		return newPassword;
	}

	/**
	 * Password-grant request to /user/oauth2/token with the stored username and password, each
	 * empty if missing; the response is handled as 200, then 400 invalid_grant, then 401/403, then
	 * everything else.
	 */
	final AccessToken renewAccessToken() throws IOException, ClientCredentialException, IncorrectUsernameOrPasswordException, JSONException {

		HttpURLConnection connection = (HttpURLConnection)new URL(apiRootURL + "/user/oauth2/token").openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		Authenticator.setDefault(new ClientCredential());
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        setUserAgent(connection);
		connection.setDoOutput(true);
		
		String username = URLEncoder.encode(this.preference.getProperty(USERNAME, ""), "utf-8");
		String password = URLEncoder.encode(this.preference.getProperty(PASSWORD, ""), "utf-8");
		String postData = "grant_type=password&username=" + username + "&password=" + password;
		connection.getOutputStream().write(postData.getBytes());

		String body;
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			body = IOUtils.copy(connection.getInputStream());
		}
		else {
			// For non-200 responses the body comes from the error stream; it is used only to read
			// the error field.
			body = IOUtils.copy(connection.getErrorStream());
		}

        String error = null;
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            JSONObject node = null;
            try {
                node = new JSONObject(body);
            } catch (JSONException e){
                throw new IOException(String.format("Server response: %s, %s", connection.getResponseCode(), connection.getResponseMessage()));
            }
            // expires_in is in seconds; for example, 3600 gives an expiry of now plus 3,600,000
            // ms, and a missing value leaves no expiry set here.
            AccessToken token = new AccessToken(this, node.getString("access_token"), null, null);
            if(!node.isNull("expires_in"))
                token.setExpiredDate(new Date(System.currentTimeMillis() + node.getInt("expires_in") * 1000L));

            if(!node.isNull("scope"))
                token.setScope(node.optString("scope"));

            return token;
        }

        try {
            // optString gives an empty string when the field is absent; error stays null when the
            // body is not JSON.
            error = new JSONObject(body).optString("error");
        } catch (JSONException e) {
            // error body is not JSON.
        }

		// Only this case makes getAccessToken reset the password and retry; a 400 with any other
		// error becomes an IOException.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST && "invalid_grant".equals(error)) {
			throw new IncorrectUsernameOrPasswordException(String.format("Server response: %s, %s", connection.getResponseCode(), connection.getResponseMessage()));
		}
        else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED || connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN){
            throw new ClientCredentialException(String.format("Server response: %s, %s", connection.getResponseCode(), connection.getResponseMessage()));
        }
		else {
			throw new IOException(String.format("Server response: %s, %s", connection.getResponseCode(), connection.getResponseMessage()));
		}
	}

    /**
     * Properties stored in one file. Each write goes to a ".tmp" file beside it, is synced, and
     * then replaces the original by delete and rename.
     */
    private static class Preference extends Properties {
		private static final long serialVersionUID = -7767983980604351807L;

		private final File file, tmp;

        public Preference(File file) throws IOException {
            this.file = file;
            this.tmp = new File(file.getAbsolutePath() + ".tmp");
            FileInputStream in;
            // The target file is read if present, else the tmp file left by a commit that stopped
            // between delete and rename is loaded and renamed into place; with neither, the
            // Preference starts empty.
            if (file.exists()) {
                in = new FileInputStream(file);
                this.load(in);
                in.close();
            } else if (this.tmp.exists()) {
                in = new FileInputStream(this.tmp);
                this.load(in);
                in.close();
                this.tmp.renameTo(file);
            }
        }

        public void commit() throws IOException {
            FileOutputStream out = new FileOutputStream(this.tmp);
            this.store(out, "");
            out.flush();
            // The sync puts the tmp contents on disk before the old file is deleted, so a stop
            // after that point still leaves a complete tmp file for the constructor to recover.
            out.getFD().sync();
            out.close();

            this.file.delete();
            this.tmp.renameTo(this.file);
        }
    }

    /**
     * Answers authentication challenges with the client ID and secret at most MAX_RETRY times per
     * instance; after that it returns null, so the connection stops asking and the 401 status is
     * what the request methods see.
     */
    class ClientCredential extends Authenticator {
		private static final int MAX_RETRY = 1;

		private int retryCountRemaining = MAX_RETRY;

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			if (this.retryCountRemaining <= 0) return null;
			--this.retryCountRemaining;
			return new PasswordAuthentication(clientId, clientSecret.toCharArray());
		}

		/**
		 * Restores the allowance to MAX_RETRY answers.
		 */
		@SuppressWarnings("unused")
		public void reset() {
			this.retryCountRemaining = ClientCredential.MAX_RETRY;
		}
	}

    /**
     * Builds the User-Agent from the library name and version in a classpath properties file. With
     * a Context it adds the Android release, package name and version, language, and manufacturer
     * plus device, for example "N/V (Android X; P/Y; en) Maker Dev".
     */
    private void setUserAgent(HttpURLConnection connection){

        try{

            Properties prop = new Properties();
            // If the properties resource is missing or cannot be read, the IOException is logged and
            // the request keeps its default User-Agent.
            InputStream in = this.getClass().getResourceAsStream("/krc.itv.auth.app.properties");
            if (in == null) throw new IOException("krc.itv.auth.app.properties not found");
            try {
                prop.load(in);
            } finally {
                in.close();
            }

            String app_lib = String.format("%s/%s",
                    prop.getProperty("application.name"),
                    prop.getProperty("application.version")
            );

            UserAgentHelper helper;
            if(context != null){
                // If the package lookup fails, app_ver stays null and UserAgentHelper leaves that
                // part out.
                String app_ver = null;
                try{
                    app_ver = String.format("%s/%s",
                            context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName,
                            context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                    );
                }catch (Exception e){
                    e.printStackTrace();
                }

                helper = new UserAgentHelper(
                        app_lib,
                        "Android " + Build.VERSION.RELEASE,
                        app_ver,
                        Locale.getDefault().getLanguage(),
                        Build.MANUFACTURER + " " + Build.DEVICE
                );
            }
            else {
                helper = new UserAgentHelper(app_lib, null, null, null, null);
            }

            connection.setRequestProperty("User-Agent", helper.getUserAgent());

        } catch (IOException e ) {
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * MAC address of the wlan0 interface without ":" separators.
     * @return null if no wlan0 interface with a hardware address is found
     */
    private static String getWlanMacAddress() {
        // Formats each interface's hardware address as uppercase hex pairs joined by ":", skipping
        // interfaces without one. It returns only the wlan0 address with the colons removed; for
        // example, bytes 0x0A 0xFF give "0A:FF", then "0AFF".
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                NetworkInterface networkInterface = interfaces.nextElement();
                byte[] mac = networkInterface.getHardwareAddress();
                if(mac == null || mac.length == 0) continue;
                StringBuilder stringBuilder = new StringBuilder();
                for (int index = 0, length = mac.length; index < length; index++) {
                    stringBuilder.append(String.format("%02X:", mac[index]));
                }
                // Drops the trailing ":" left by the loop.
                if (stringBuilder.length() > 0)
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                String macAddress = stringBuilder.toString();

                if (TextUtils.equals(networkInterface.getName(), "wlan0")) {
                    macAddress = macAddress.replaceAll(":", "");
                    return macAddress;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The key is URL-safe Base64 (no line wrap) of MAC + ":" + md5Hex(id + ":" + md5Hex(MAC + ":"
     * + id)). For example, MAC "0AFF" and id "c" hash "0AFF:c", then "c:" plus that hex, and
     * encode "0AFF:" plus the outer hex.
     */
    private static String getAuthKey(Context context, String id) {

        String macAddress;
        String deviceId;

        try {
            // Make sure get MAC address.
            WifiManager wifiManager = context == null ? null : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // From SDK 23, or without a Context, the MAC is read from the network interfaces instead of WifiManager.
            if(context == null || Build.VERSION.SDK_INT >=Build.VERSION_CODES.M)
                macAddress = getWlanMacAddress();
            else {
                // On older API levels the MAC comes from WifiManager, with any colons removed so
                // it matches the interface format.
                macAddress = wifiManager.getConnectionInfo().getMacAddress();
                macAddress = macAddress == null ? null : macAddress.replace(":", "");
            }

            // Only with a WifiManager: polls wlan0 every 500 ms for about 10 s, switching Wi-Fi on
            // once if it was off when polling began.
            if (macAddress == null && wifiManager != null) {
                long timeStart = System.currentTimeMillis();
                boolean enabledBefore = wifiManager.isWifiEnabled();
                boolean wifiEnabled = false;
                while ((macAddress = getWlanMacAddress()) == null) {
                    if (!enabledBefore && !wifiEnabled) {
                        wifiEnabled = true;
                        wifiManager.setWifiEnabled(true);
                    }
                    long now = System.currentTimeMillis();
                    if (now - timeStart > 10000) break;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops polling; the sources below are
                        // still tried.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // A last try of wlan0, which is also the second try when there is no Context, before
            // falling back to eth0.
            if (macAddress == null) {
                macAddress = getWlanMacAddress();
            }

            if (macAddress == null) {
                macAddress = getEthernetMacAddress();
            }

            // No MAC from any source; the IOException leaves the method through sneakyThrow.
            if (macAddress == null) throw new IOException("no get deviceId");

            String sign = md5Hex(id + ":" + md5Hex(macAddress + ":" + id));

            // macAddress + ":" + sign combination base64 encoded.
            StringBuilder builder = new StringBuilder();
            builder.append(macAddress);
            builder.append(":");
            builder.append(sign);
            String encoded;
            try {
                encoded = Base64.encodeToString(builder.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (NoClassDefFoundError e) {
                encoded = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(builder.toString().getBytes());
            }
            deviceId = encoded;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return deviceId;
    }

	/**
	 * Reads the eth0 address from sysfs, upper-cases it and keeps the first 17 characters (six hex
	 * pairs with five colons), dropping the trailing newline; the colons are then removed, and
	 * null is returned if the file cannot be read.
	 */
	public static String getEthernetMacAddress() {
		try {
			StringBuffer buffer = new StringBuffer(1000);
			BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
			char[] buf = new char[1024];
			int num = 0;
			while ((num = reader.read(buf)) != -1) {
				buffer.append(String.valueOf(buf, 0, num));
			}
			reader.close();
			return buffer.toString().toUpperCase().substring(0, 17).replace(":", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Lowercase hex MD5 of the string's platform-default bytes; the result stays null if the
     * digest cannot be made.
     */
    private static String md5Hex(String key) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes());
            byte[] digest = md.digest();
            result = bytesToHex(digest);
        } catch (Exception e) {
        }
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) return null;

        StringBuilder builder = new StringBuilder();

        for (int index = 0; index < bytes.length; index++) {

            // Zero-pads single-digit bytes, so 0x0A gives "0a" and every byte gives exactly two
            // characters.
            if ((bytes[index] & 0xff) < 0x10) {
                builder.append("0");
            }

            builder.append(Integer.toHexString(bytes[index] & 0xff));
        }

        return builder.toString();
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as itself; the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
