/*
 * Stand-in for the Facebook Login SDK, which cannot run here: no Facebook app or Graph server.
 * LoginButton starts the login screen for a result; CallbackManager reads that result: RESULT_OK
 * with string extras "id", "name" and "email" is a login, a string extra "error" an error, and
 * anything else a cancel. The Graph "me" request answers from the logged-in account.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new LoginCallbackManager();
        }
    }

    /** Turns the login screen's result into the registered callback's answer. */
    final class LoginCallbackManager implements CallbackManager {
        public static final int LOGIN_REQUEST_CODE = 0xFB01;

        private FacebookCallback<LoginResult> callback;

        public void register(FacebookCallback<LoginResult> callback) {
            this.callback = callback;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
                return false;
            }
            if (data != null && data.getStringExtra("error") != null) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
                AccessToken token = new AccessToken(data.getStringExtra("id"), data.getStringExtra("name"), data.getStringExtra("email"));
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(token.name));
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
            return true;
        }
    }
}
