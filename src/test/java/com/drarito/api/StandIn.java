package com.drarito.api;

import com.drarito.api.data.AuthInfo;

import java.nio.file.Files;

import stubs.server.ContentService;
import stubs.server.StubServer;

/** The content and sign-in stand-in shared by the tests, and the AuthInfo a caller hands in. */
public final class StandIn {

    public static final String ROOT = "https://" + StubServer.CONTENT_HOST;
    /** The server's own content stand-in, the one that the app's screens also sign in to. */
    public static final ContentService SERVICE = service();
    private static String dir;

    private StandIn() {
    }

    private static ContentService service() {
        try {
            return (ContentService) StubServer.start().service(StubServer.CONTENT_HOST);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the stand-in and gives the tests' AuthInfo, with a folder made for this JVM. One client
     * id serves all tests: the JVM keeps the Basic credentials it sent to a host and sends them
     * again unasked, whichever client asks next.
     */
    public static synchronized AuthInfo authInfo() throws Exception {
        String clientId = "tvpay-test";
        if (dir == null) {
            dir = Files.createTempDirectory("auth").toString();
        }
        return new AuthInfo(ROOT, clientId, clientId + "-secret", dir);
    }
}
