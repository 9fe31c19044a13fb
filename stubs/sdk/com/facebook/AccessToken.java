/*
 * Stand-in for the Facebook Login SDK, which cannot run here: no Facebook app or Graph server.
 * LoginButton starts the login screen for a result; CallbackManager reads that result: RESULT_OK
 * with string extras "id", "name" and "email" is a login, a string extra "error" an error, and
 * anything else a cancel. The Graph "me" request answers from the logged-in account.
 */
package com.facebook;

/** The logged-in account; the "me" request reads its fields from here. */
public class AccessToken {
    private static AccessToken current;

    private final String userId;
    final String name;
    final String email;

    AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }
}
