/*
 * Stand-in for the Facebook Login SDK, which cannot run here: no Facebook app or Graph server.
 * LoginButton starts the login screen for a result; CallbackManager reads that result: RESULT_OK
 * with string extras "id", "name" and "email" is a login, a string extra "error" an error, and
 * anything else a cancel. The Graph "me" request answers from the logged-in account.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
