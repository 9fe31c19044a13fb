/*
 * Stand-in for Firebase, which cannot be reached here: a small in-process replacement that keeps
 * its state in memory for the life of the process.
 */
package com.google.firebase.auth;

/** A signed-in user; this stand-in only signs in anonymous ones. */
public class FirebaseUser {
    FirebaseUser() {
    }
}
