/*
 * Stand-in for Google Sign-In (play-services-auth), which cannot run here: no Google account or
 * server. The sign-in screen is answered like any activity result; its data Intent carries the
 * chosen account as string extras "id", "email", "given_name", "family_name", "photo_url" and
 * "id_token", or, without an "id", an int extra "status_code" (default SIGN_IN_CANCELLED).
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;
    private final String photoUrl;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String givenName, String familyName, String photoUrl, String idToken) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
