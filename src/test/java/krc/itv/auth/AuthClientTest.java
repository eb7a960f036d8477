/*
 * Tests AuthClient with a null Context against StandIn's service: sign-in, renewal of an expired
 * token, the printout of main, refusal of a wrong client secret, and recovery once the stored
 * password expires. Each test builds its client from StandIn.authInfo(). StandIn.SERVICE is static
 * and shared by every test, so the test that shortens token lifetime restores it in a finally
 * block. The helper stored reads back the properties the client wrote to disk.
 */
package krc.itv.auth;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drarito.api.StandIn;
import com.drarito.api.data.AuthInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * L1, device sign-in: AuthClient without a Context (as its main) against ContentService: username,
 * password reset, token, renewal of an expired token, main's printout; a wrong client secret is
 * refused (401); invalid_grant makes it reset the password and retry once.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthClientTest {

    /**
     * The root is a parameter so that a test can aim the same client id and folder at another
     * root.
     */
    private static AuthClient client(AuthInfo a, String root, String secret) throws Exception {
        return new AuthClient(null, root, a.getClientId(), secret, a.getFilePath());
    }

    private static Properties stored(AuthInfo a) throws Exception {
        Properties p = new Properties();
        // The client keeps its properties in the auth folder under "." plus the client id, so id
        // "abc" gives the file ".abc".
        try (FileInputStream in = new FileInputStream(new File(a.getFilePath(), "." + a.getClientId()))) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void signsInAndRenewsAnExpiredToken() throws Exception {
        AuthInfo a = StandIn.authInfo();
        AuthClient c = client(a, a.getApiRootUrl(), a.getClientSecret());
        // From here on, issued tokens live one second, so the 1100 ms sleep below is enough to
        // expire one.
        StandIn.SERVICE.tokenSeconds = 1;
        try {
            // Dropping any earlier token forces the next call to fetch one under the one-second
            // lifetime.
            c.getAccessToken().invalidate();
            AccessToken first = c.getAccessToken();
            assertTrue(c.getUsername().startsWith("user"));
            Thread.sleep(1100);
            assertTrue(first.isExpired());
            // Once a token has expired, getAccessToken must hand out a fresh token string rather
            // than the expired one.
            assertNotEquals(first.getToken(), c.getAccessToken().getToken());
        } finally {
            // Restores the normal lifetime and drops the short-lived token, so later tests sign in
            // with an hour-long token.
            StandIn.SERVICE.tokenSeconds = 3600;
            c.getAccessToken().invalidate();
        }
    }

    @Test
    public void commandLineCheckPrintsTokenAndUser() throws Exception {
        AuthInfo a = StandIn.authInfo();
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            AuthClient.main(new String[] {a.getApiRootUrl(), a.getClientId(), a.getClientSecret(), a.getFilePath()});
        } finally {
            System.setOut(out);
        }
        // The whole printout is the failure message, so a mismatch shows what main printed.
        assertTrue(text.toString(), text.toString().contains("access token = AccessToken[token=\""));
        assertTrue(text.toString().contains("username = user"));
    }

    @Test
    public void wrongClientSecretIsRefused() throws Exception {
        AuthInfo a = StandIn.authInfo();
        assertNotNull(client(a, a.getApiRootUrl(), a.getClientSecret()).getAccessToken().getToken());
        // Another root gives another instance, so the wrong secret reaches the server.
        assertThrows(ClientCredentialException.class, () -> client(a, "http://" + StandIn.ROOT.substring(8), "wrong").getAccessToken());
    }

    @Test
    public void invalidGrantResetsThePasswordAndRetriesOnce() throws Exception {
        AuthInfo a = StandIn.authInfo();
        AuthClient c = client(a, a.getApiRootUrl(), a.getClientSecret());
        AccessToken first = c.getAccessToken();
        // The server now refuses the stored password; invalidating the token below makes the next
        // getAccessToken sign in again and meet that refusal.
        StandIn.SERVICE.expirePassword(c.getUsername());
        first.invalidate();
        // Captured before the retry, so that the last assertion can show a new password was saved
        // to the file.
        String password = stored(a).getProperty("password");
        AccessToken second = c.getAccessToken();
        assertNotEquals(first.getToken(), second.getToken());
        assertNotEquals(password, stored(a).getProperty("password"));
    }
}
