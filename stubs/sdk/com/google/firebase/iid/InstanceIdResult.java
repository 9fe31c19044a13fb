/*
 * Stand-in for Firebase, which cannot be reached here: a small in-process replacement that keeps
 * its state in memory for the life of the process.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
