/*
 * Stand-in for Google Sign-In (play-services-auth), which cannot run here: no Google account or
 * server. The sign-in screen is answered like any activity result; its data Intent carries the
 * chosen account as string extras "id", "email", "given_name", "family_name", "photo_url" and
 * "id_token", or, without an "id", an int extra "status_code" (default SIGN_IN_CANCELLED).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": sign-in failed");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
