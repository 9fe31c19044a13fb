/*
 * Stand-in for the Facebook Login SDK, which cannot run here: no Facebook app or Graph server.
 * LoginButton starts the login screen for a result; CallbackManager reads that result: RESULT_OK
 * with string extras "id", "name" and "email" is a login, a string extra "error" an error, and
 * anything else a cancel. The Graph "me" request answers from the logged-in account.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

/** A click starts the Facebook login screen for a result, asking for the read permissions set. */
public class LoginButton extends Button {
    private static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private List<String> readPermissions = new ArrayList<>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent login = new Intent(ACTION_LOGIN)
                        .putExtra("permissions", readPermissions.toArray(new String[0]));
                ((Activity) getContext()).startActivityForResult(login, CallbackManager.LoginCallbackManager.LOGIN_REQUEST_CODE);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.LoginCallbackManager) callbackManager).register(callback);
    }
}
