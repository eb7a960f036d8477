package com.welrovan.tvpay;

/**
 * The signed-in user of this process, saved after each successful sign-in.
 */
public class UserSession {
    private static String username;
    private static String token;

    public static synchronized void save(String username, String token) {
        UserSession.username = username;
        UserSession.token = token;
    }
}
