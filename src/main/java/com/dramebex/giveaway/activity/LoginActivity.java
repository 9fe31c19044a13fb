/*
 * Signs the user in with Google or Facebook, registers the account with the server, then opens the
 * home screen. Both providers fill a SignupModel and pass it to doSignup. doSignup posts it on a
 * background thread, and on status 200 stores the returned user in AppCache.currentUser and
 * LocalStorage before replacing this screen with HomeActivity. For Google, googleLoginClick
 * launches the sign-in intent, and the result comes back through onActivityResult under RC_SIGN_IN
 * to handleSignInResult. For Facebook, the LoginButton callback is driven through callbackManager,
 * which onActivityResult also feeds; on success a Graph "me" request supplies id, name and email.
 * onCreate also starts a thread that loads the terms URL used by termsClick.
 */
package com.dramebex.giveaway.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.GiveAwayServer;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.model.SignupModel;
import com.dramebex.giveaway.model.UserModel;
import com.dramebex.giveaway.ui.UIHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends CommonActivity {
    private static final String TAG = LoginActivity.class.getName();


    /**
     * Built in onCreate; if that setup throws it stays null, and the call in googleLoginClick then
     * fails into that method's catch.
     */
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that marks the Google sign-in result in onActivityResult.
     */
    private static int RC_SIGN_IN = 3500;

    //Facebook
    CallbackManager callbackManager;
    /**
     * Reports its outcome only through callbackManager, so results must be forwarded to it from
     * onActivityResult.
     */
    LoginButton loginButton;
    private static final String EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //Google button
        try {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // Build a GoogleSignInClient with the options specified by gso.
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

            SignInButton signInButton = findViewById(R.id.sign_in_button);
            signInButton.setSize(SignInButton.SIZE_STANDARD);

            // The click on the Google button is routed to googleLoginClick.
            findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onClick");
                    googleLoginClick(view);
                }
            });
        } catch (Exception e) {
            // A Google setup failure is only logged, and Facebook setup below still runs.
            Log.e(TAG,"Exception: "+e.getMessage());
        }
        //Google


        //Facebook
        try {
            callbackManager = CallbackManager.Factory.create();
            loginButton = findViewById(R.id.fb_login_button);
            List<String> permissionNeeds = Arrays.asList("email");
            // The email permission is needed for the Graph response to include the email field
            // read in onCompleted.
            loginButton.setReadPermissions(permissionNeeds);

            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    try {
                        Profile profile = Profile.getCurrentProfile();
                        String name = "";
                        if (profile != null) {
                            name = profile.getName();
                        }

                        // The Graph request completes asynchronously. Its callback builds the
                        // SignupModel, and any missing field makes getString throw into the catch,
                        // which shows a Facebook error dialog.
                        final GraphRequest graphAPIRequest = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(final JSONObject jsonObj, GraphResponse response) {
                                        try {
                                            Log.v("LoginActivity", response.toString());
                                            String email = jsonObj.getString("email");
                                            String fullname = jsonObj.getString("name");
                                            String userId = jsonObj.getString("id");

                                            SignupModel sm = new SignupModel();
                                            sm.providerId = userId;
                                            sm.name = fullname;
                                            sm.email = email;
                                            // The profile picture address is derived from the
                                            // Facebook user id, requesting the small size.
                                            sm.profilePicUrl = "https://graph.facebook.com/" + userId + "/picture?type=small";
                                            sm.phone = "";
                                            sm.signupType = "facebook";
                                            doSignup(sm);
                                        } catch (Exception e) {
                                            Log.e(TAG, "Exception in onCompleted: " + e.getMessage());
                                            UIHelper.errorMessageCommon("Facebook", "Error in processing Facebook API response.", LoginActivity.this);
                                        }
                                    }

                                });
                        Bundle parameters = new Bundle();
                        // Restricts the response to the three fields onCompleted reads; the
                        // parameters must be set before executeAsync.
                        parameters.putString("fields", "id,name,email");
                        graphAPIRequest.setParameters(parameters);
                        graphAPIRequest.executeAsync();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Exception in onSuccess: " + e.getMessage());
                        UIHelper.errorMessageCommon("Facebook", "Error logging in to Facebook.", LoginActivity.this);
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling is only logged, with no dialog, so the user stays on the login
                    // screen.
                    Log.e(TAG, "onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.e(TAG, "onError: " + error.getMessage());
                    UIHelper.errorMessageCommon("Facebook", "Error logging in to Facebook: " + error.getMessage(), LoginActivity.this);

                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView txt = findViewById(R.id.txtlog);

                        }
                    });
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "Exception2: " + e.getMessage());
            UIHelper.errorMessageCommon("Facebook", "Application error in initializing Facebook SDK", LoginActivity.this);
        }
        //Facebook


        Thread backConfigThread=new Thread(){
            // Fetches back-end config off the UI thread. Only a 200 status updates
            // AppCache.termsUrl; otherwise the previous value is kept.
            @Override
            public void run() {
                try {
                    showProgressBar();
                    JSONObject jobj=GiveAwayServer.getBackConfig();
                    closeProgressBar();
                    int status=jobj.getInt("status");
                    if(status==200){
                        JSONObject config=jobj.getJSONObject("back_config");
                        String terms_url=config.getString("terms_conditions_url");
                        AppCache.termsUrl=terms_url;
                    }
                }
                catch (Exception e){
                    closeProgressBar();
                }
            }
        };

        backConfigThread.start();
    }

    /**
     * Opens the terms page only when a non-empty URL is known; compareTo returns 0 only for equal
     * strings. Failures to open it surface as a long toast.
     */
    public void termsClick(View view){
        String redirect_url=AppCache.termsUrl;
        Log.d(TAG,"redirect_url: "+redirect_url);
        if(redirect_url.compareTo("")!=0) {
            try {
                UIHelper.openUrlIntent(redirect_url,this);
            } catch (Exception e) {
                UIHelper.makeLongToast("Exception in opening url: " + e.getMessage(), this);
            }
        }
    }

    /**
     * The chosen account comes back asynchronously in onActivityResult with requestCode
     * RC_SIGN_IN.
     */
    public void googleLoginClick(View view){
        Log.d(TAG,"googleLoginClick");
        try {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
        catch (Exception e){
            String err="Exception in googleLoginClick: "+e.getMessage();
            Log.e(TAG,err);
            UIHelper.errorMessageCommon("Google","Error in starting Google Intent",this);
        }
    }

    // onActivityResult recevies the callback from both socialmedia.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Facebook is given every result first; the Google branch below reacts only to RC_SIGN_IN.
        super.onActivityResult(requestCode, resultCode, data);

        //For Google only
        try {
            // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
            if (requestCode == RC_SIGN_IN) {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            }
        }
        catch (Exception e){
            String err="Exception in onActivityResult: "+e.getMessage();
            Log.e(TAG,err);
            UIHelper.errorMessageCommon("Google","Error in processing Google Signin response",LoginActivity.this);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. A cancelled sign-in is silent, and other
     * status codes are shown in a dialog with the code appended.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String loginresult = "";

            String name = account.getGivenName();
            String surname = account.getFamilyName();
            String email = account.getEmail();
            String userId = account.getId();
            String tokenId = account.getIdToken();

            // Stays empty when the Google account has no photo.
            String profilePicUrl="";

            if(account.getPhotoUrl()!=null){
                profilePicUrl=account.getPhotoUrl().toString();
            }

            SignupModel sm=new SignupModel();
            sm.providerId=userId;
            // Given and family names are joined with one space.
            sm.name=name+" "+surname;
            sm.email=email;
            sm.profilePicUrl=profilePicUrl;
            sm.phone="";
            sm.signupType="google";

            loginresult = "Name: " + sm.name + "\n";
            loginresult = loginresult + "Email: " + sm.email + "\n";
            loginresult = loginresult + "profilePic: " + sm.profilePicUrl;
            doSignup(sm);
        } catch (ApiException e) {
            String err="ApiException in handleSignInResult: "+String.valueOf(e.getStatusCode())+","+e.getMessage();
            Log.e(TAG,err);
            if(e.getStatusCode()==GoogleSignInStatusCodes.SIGN_IN_CANCELLED){
                //do nothing
            }
            else {
                UIHelper.errorMessageCommon("Google", "Error in processing Google API Response." + "Status Code: " + String.valueOf(e.getStatusCode()),LoginActivity.this);
            }
        }
        catch (Exception e) {
            String err="Exception in handleSignInResult: "+e.getMessage();
            Log.e(TAG,err);
            UIHelper.errorMessageCommon("Google","Unknown error in Google API",LoginActivity.this);
        }
    }

    /**
     * Runs the server signup on its own thread so both provider callbacks return immediately. On a
     * non-200 status it shows the server's msg, or the fixed blocked-account message, and the user
     * stays on this screen.
     */
    public void doSignup(SignupModel sm){
        Thread signupThread=new Thread(){
            public void run(){
                showProgressBar();
                try {
                    JSONObject jobj=GiveAwayServer.signup(sm);
                    int status=jobj.getInt("status");
                    if(status!=200){
                        if(status==AppCache.ACCOUNT_BLOCKED_STATUS){
                            UIHelper.errorMessageCommon("Error",AppCache.ACCOUNT_BLOCKED_MSG,LoginActivity.this);
                        }
                        else {
                            UIHelper.errorMessageCommon("Error", jobj.getString("msg"), LoginActivity.this);
                        }
                        closeProgressBar();
                        return;
                    }
                    // The progress bar is closed before parsing, so a parse failure below only
                    // shows the error dialog.
                    closeProgressBar();
                    UserModel um=new UserModel();
                    JSONObject user=jobj.getJSONObject("user");
                    um.id=user.getInt("id");
                    um.wallet_amount=user.getDouble("wallet_amount");
                    um.comments_left=user.getInt("comments_left");

                    um.name=user.getString("name");
                    um.profile_pic_url=user.getString("profile_pic_url");
                    um.email=user.getString("email");


                    // Other screens read the user from here, for example EarningsActivity uses
                    // currentUser.id for its requests.
                    AppCache.currentUser=um;

                    LocalStorage dm=new LocalStorage(getApplicationContext());
                    // Persisted so MainActivity can restore the user on the next launch without
                    // signing in again.
                    dm.setCurrentUser(um);

                    // Starting HomeActivity and finishing must happen on the UI thread. Finishing
                    // removes the login screen from the back stack.
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent=new Intent(LoginActivity.this,HomeActivity.class);
                            LoginActivity.this.startActivity(intent);
                            LoginActivity.this.finish();
                        }
                    });
                }
                catch (Exception e){
                    closeProgressBar();
                    String err="Exception in handleSignInResult: "+e.getMessage();
                    Log.e(TAG,err);
                    UIHelper.errorMessageCommon("Server",AppCache.INTERNET_ERROR_MSG,LoginActivity.this);
                }
            }
        };

        signupThread.start();
    }
}
