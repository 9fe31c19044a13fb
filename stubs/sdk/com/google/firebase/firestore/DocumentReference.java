/*
 * Stand-in for Cloud Firestore, which cannot be reached here: an in-memory store for the process.
 * A snapshot listener hears at once every matching document as ADDED, then each matching
 * document added later, on the main thread.
 */
package com.google.firebase.firestore;

public class DocumentReference {
    private final String id;

    DocumentReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
