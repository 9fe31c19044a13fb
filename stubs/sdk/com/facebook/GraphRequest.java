/*
 * Stand-in for the Facebook Login SDK, which cannot run here: no Facebook app or Graph server.
 * LoginButton starts the login screen for a result; CallbackManager reads that result: RESULT_OK
 * with string extras "id", "name" and "email" is a login, a string extra "error" an error, and
 * anything else a cancel. The Graph "me" request answers from the logged-in account.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers the fields that "fields" asks for (id, name, email) on the main thread. */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id").split(",")) {
                String value = null;
                switch (field.trim()) {
                    case "id":
                        value = accessToken.getUserId();
                        break;
                    case "name":
                        value = accessToken.name;
                        break;
                    case "email":
                        value = accessToken.email;
                        break;
                }
                if (value != null) {
                    me.put(field.trim(), value);
                }
            }
        } catch (Exception e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
