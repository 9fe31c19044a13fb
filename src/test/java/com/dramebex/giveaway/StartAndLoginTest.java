/*
 * Drives the splash and login screens under Robolectric through AppHost, then reads the intents
 * they start, in order, with nextStart. It then checks what ended up in LocalStorage, AppCache and
 * the server's users. Sign-in answers are injected with shadowOf(...).receiveResult, passing the
 * account fields as extras on the result intent. Work that completes off the main thread is
 * awaited with waitUntil or AppHost.waitFor before asserting.
 */
package com.dramebex.giveaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dramebex.giveaway.activity.HomeActivity;
import com.dramebex.giveaway.activity.LoginActivity;
import com.dramebex.giveaway.activity.MainActivity;
import com.dramebex.giveaway.stubserver.ApiServer;
import com.dramebex.giveaway.stubserver.AppHost;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J1 to J4: the splash, the two sign-ins and the terms link. */
public class StartAndLoginTest extends AppTestBase {

    @Test
    public void splashWithoutUserGoesToLoginThenOpensRedirectUrl() {
        // The redirect_url extra is what the splash should open after routing to login.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("redirect_url", "https://giveaway.example/promo");
        AppHost.launch(MainActivity.class, launch);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Before leaving, the splash creates the common notification channel and initialises the
        // image loader.
        assertNotNull(notifications.getNotificationChannel(AppCache.NOTIFICATION_COMMON_CHANNEL_ID));
        assertTrue(ImageLoader.getInstance().isInited());

        // Order matters: the login screen is started first, then the view intent for the redirect
        // URL.
        assertEquals(LoginActivity.class.getName(), nextStart().getComponent().getClassName());
        Intent opened = nextStart();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://giveaway.example/promo", opened.getDataString());
    }

    @Test
    public void splashWithStoredUserGoesHome() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        // Clearing the cached user leaves only the stored one, so reaching home with AppCache
        // filled shows the splash reloads it from storage.
        AppCache.currentUser = null;

        AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));

        assertEquals(HomeActivity.class.getName(), nextStart().getComponent().getClassName());
        assertEquals("asha@giveaway.example", AppCache.currentUser.email);
    }

    @Test
    public void blockedAnswerMarksLoginBlockedAndNextLaunchDropsTheUser() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        server.blockedEmails.add("asha@giveaway.example");
        LocalStorage storage = new LocalStorage(RuntimeEnvironment.getApplication());

        // Home makes a server call that comes back blocked; the alert shows the block message, and
        // the flag is written later, hence the wait.
        AppHost.launch(HomeActivity.class, new Intent());
        assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, alertMessage());
        waitUntil("the blocked flag", () -> storage.getLoginBlocked() == 1);

        // The splash may start other screens first, so intents are skipped until the login screen
        // appears.
        AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = nextStart();
        while (!next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            next = nextStart();
        }
        // After that launch the stored and cached user are both gone and the flag is back to 0.
        assertNull(storage.getCurrentUser());
        assertNull(AppCache.currentUser);
        assertEquals(0, storage.getLoginBlocked());
    }

    @Test
    public void googleSignInStoresUserAndOpensHome() {
        LoginActivity login = AppHost.launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.sign_in_button).performClick();
        // The click starts the account picker, whose intent is needed to answer it.
        Intent picker = nextStart();

        // Given and family names are joined with a space into the stored name, Ravi Kumar.
        Intent account = new Intent().putExtra("id", "g-42").putExtra("email", "ravi@giveaway.example")
                .putExtra("given_name", "Ravi").putExtra("family_name", "Kumar")
                .putExtra("photo_url", server.baseUrl + "/images/winner.png");
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, account);

        assertEquals(HomeActivity.class.getName(), nextStart().getComponent().getClassName());
        // Login finishes itself after starting home.
        assertTrue(login.isFinishing());
        ApiServer.User stored = server.userByEmail("ravi@giveaway.example");
        assertEquals("Ravi Kumar", stored.name);
        assertEquals("google", stored.signupType);
        // The same id is on the server and in local storage.
        assertEquals(stored.id, new LocalStorage(login).getCurrentUser().id);
        assertEquals("Ravi Kumar", AppCache.currentUser.name);
    }

    @Test
    public void googleSignInCancelIsSilentAndOtherErrorsAreShown() {
        LoginActivity login = AppHost.launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.sign_in_button).performClick();
        Intent picker = nextStart();
        shadowOf(login).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // The condition is never true, so this only lets 300 ms pass for any late alert to appear.
        AppHost.waitFor(300, () -> false);
        assertNull(latestAlert());

        login.findViewById(R.id.sign_in_button).performClick();
        picker = nextStart();
        // A cancel carrying status_code 7 counts as an error, and its code is put into the alert
        // text.
        shadowOf(login).receiveResult(picker, Activity.RESULT_CANCELED, new Intent().putExtra("status_code", 7));
        assertEquals("Error in processing Google API Response.Status Code: 7", alertMessage());
        // Neither attempt reached signup, so the server holds no users.
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void facebookSignInAsksGraphAndOpensHome() {
        LoginActivity login = AppHost.launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.fb_login_button).performClick();
        Intent loginScreen = nextStart();

        // The result carries no photo, so the stored picture URL is built from the id: fb-7 gives
        // graph.facebook.com/fb-7/picture?type=small.
        Intent account = new Intent().putExtra("id", "fb-7").putExtra("name", "Meera Shah").putExtra("email", "meera@giveaway.example");
        shadowOf(login).receiveResult(loginScreen, Activity.RESULT_OK, account);

        assertEquals(HomeActivity.class.getName(), nextStart().getComponent().getClassName());
        ApiServer.User stored = server.userByEmail("meera@giveaway.example");
        assertEquals("Meera Shah", stored.name);
        assertEquals("facebook", stored.signupType);
        assertEquals("https://graph.facebook.com/fb-7/picture?type=small", stored.profilePicUrl);
    }

    @Test
    public void termsLinkOpensTheUrlFromBackConfig() throws Exception {
        String termsUrl = server.backConfig.getString("terms_conditions_url");
        LoginActivity login = AppHost.launch(LoginActivity.class, new Intent());
        // The login screen loads the back config after it starts; the click only opens the right
        // URL once AppCache.termsUrl matches the server's value.
        waitUntil("the back config", () -> termsUrl.equals(AppCache.termsUrl));

        viewWithText(decor(login), "Terms and conditions").performClick();

        Intent opened = nextStart();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(termsUrl, opened.getDataString());
    }
}
