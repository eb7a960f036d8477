package com.drarito.api;

import com.drarito.api.data.AuthInfo;

import java.nio.file.Files;

import stubs.server.ContentService;
import stubs.server.StubServer;

/** The content and sign-in stand-in shared by the tests, and the AuthInfo a caller hands in. */
public final class StandIn {

    public static final String ROOT = "https://" + StubServer.CONTENT_HOST;
    public static final ContentService SERVICE = new ContentService();
    private static String dir;

    private StandIn() {
    }

    /**
     * Starts the stand-in and gives the tests' AuthInfo, with a folder made for this JVM. One client
     * id serves all tests: the JVM keeps the Basic credentials it sent to a host and sends them
     * again unasked, whichever client asks next.
     */
    public static synchronized AuthInfo authInfo() throws Exception {
        String clientId = "tvpay-test";
        StubServer.start().register(SERVICE, StubServer.CONTENT_HOST);
        if (dir == null) {
            dir = Files.createTempDirectory("auth").toString();
        }
        return new AuthInfo(ROOT, clientId, clientId + "-secret", dir);
    }
}
