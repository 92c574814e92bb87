/*
 * Stand-in for the Facebook SDK 3 Session (a sign-in service, not rebuilt): the signed-in
 * session and its access token. Nobody is signed in until a session is set.
 */
package com.facebook;

public class Session {
    private static Session sActiveSession;

    private final String mAccessToken;

    /**
     * The SDK's constructor takes a Context.
     */
    public Session(String accessToken) {
        mAccessToken = accessToken;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
