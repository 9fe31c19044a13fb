/*
 * Stand-in for Google Sign-In (play-services-auth), which cannot run here: no Google account or
 * server. The sign-in screen is answered like any activity result; its data Intent carries the
 * chosen account as string extras "id", "email", "given_name", "family_name", "photo_url" and
 * "id_token", or, without an "id", an int extra "status_code" (default SIGN_IN_CANCELLED).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** The account picker; its answer comes back through the caller's onActivityResult. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("package", activity.getPackageName())
                .putExtra("request_email", options.requestEmail);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}
