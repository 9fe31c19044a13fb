/*
 * Stand-in for Google Sign-In (play-services-auth), which cannot run here: no Google account or
 * server. The sign-in screen is answered like any activity result; its data Intent carries the
 * chosen account as string extras "id", "email", "given_name", "family_name", "photo_url" and
 * "id_token", or, without an "id", an int extra "status_code" (default SIGN_IN_CANCELLED).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The Google sign-in button: a labelled button; the app sets its click listener. */
public class SignInButton extends Button {
    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSize(SIZE_STANDARD);
    }

    /** The standard size has the full label; any other is the short one. */
    public void setSize(int size) {
        setText(size == SIZE_STANDARD ? "Sign in with Google" : "Google");
    }
}
