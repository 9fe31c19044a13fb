/*
 * Stand-in for Cloud Firestore, which cannot be reached here: an in-memory store for the process.
 * A snapshot listener hears at once every matching document as ADDED, then each matching
 * document added later, on the main thread.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, new HashMap<String, Object>());
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        return Tasks.forResult(firestore.add(collectionPath, data));
    }
}
