/*
 * Stand-in for Firebase, which cannot be reached here: a small in-process replacement that keeps
 * its state in memory for the life of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in a new anonymous user, who stays signed in for the life of the process. */
    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser();
        return Tasks.forResult(new AuthResult());
    }
}
