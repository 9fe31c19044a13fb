/*
 * Stand-in for Cloud Firestore, which cannot be reached here: what addSnapshotListener gives back,
 * to stop that listener from hearing later documents.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
