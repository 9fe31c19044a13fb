/*
 * Stand-in for Cloud Firestore, which cannot be reached here: an in-memory store for the process.
 * A snapshot listener hears at once every matching document as ADDED, then each matching
 * document added later, on the main thread.
 */
package com.google.firebase.firestore;

/** A failed listen; this in-memory store never fails one. */
public class FirebaseFirestoreException extends Exception {
}
