/*
 * Stand-in for Firebase, which cannot be reached here: a small in-process replacement that keeps
 * its state in memory for the life of the process.
 */
package com.google.firebase.auth;

/** The outcome of a successful sign-in. */
public class AuthResult {
    AuthResult() {
    }
}
