/*
 * Stand-in for Cloud Firestore, which cannot be reached here: an in-memory store for the process.
 * A snapshot listener hears at once every matching document as ADDED, then each matching
 * document added later, on the main thread.
 */
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentChange> documentChanges;

    QuerySnapshot(List<DocumentChange> documentChanges) {
        this.documentChanges = documentChanges;
    }

    public List<DocumentChange> getDocumentChanges() {
        return documentChanges;
    }
}
