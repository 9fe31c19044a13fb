package com.dramebex.giveaway;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramebex.giveaway.model.SignupModel;
import com.dramebex.giveaway.model.UserModel;
import com.dramebex.giveaway.stubserver.ApiServer;
import com.dramebex.giveaway.stubserver.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the API server stand-in, reset for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final long WAIT = 8000;
    protected ApiServer server;

    @Before
    public void resetAppAndServer() throws Exception {
        server = ApiServer.start();
        server.reset();
        AppCache.currentUser = null;
        AppCache.textConfig = null;
        AppCache.commentWinnerBmp = null;
        AppCache.commentNeverGiveUpBmp = null;
        AppCache.comment_winner_img_url = "";
        AppCache.comment_never_give_up_img_url = "";
        AppCache.PAGING_TIMER_DELAY = 300;
    }

    /**
     * The app's worker threads (its own Thread subclasses) outlive their screens; each ends within
     * seconds, and the next test starts once they have, so none of them reads that test's state.
     */
    @After
    public void endActivities() {
        AppHost.destroyAll();
        waitUntil("the app's threads to end", () -> !appThreadsRunning());
        ShadowLooper.idleMainLooper();
    }

    protected static boolean appThreadsRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getName().startsWith("com.dramebex.giveaway."));
    }

    /** The message of the alert that a refused or failed call shows, once its spinner has closed too. */
    protected static String refusalMessage() {
        String message = alertMessage();
        waitUntil("the spinner to close", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        return message;
    }

    /** Signs the user in through the app's own login call and stores it as LoginActivity does. */
    protected UserModel signIn(String name, String email) throws Exception {
        SignupModel signup = new SignupModel();
        signup.name = name;
        signup.email = email;
        signup.phone = "";
        signup.profilePicUrl = "";
        signup.signupType = "google";
        JSONObject user = GiveAwayServer.signup(signup).getJSONObject("user");
        UserModel model = new UserModel();
        model.id = user.getInt("id");
        model.name = user.getString("name");
        model.email = user.getString("email");
        model.profile_pic_url = user.getString("profile_pic_url");
        model.wallet_amount = user.getDouble("wallet_amount");
        model.comments_left = user.getInt("comments_left");
        AppCache.currentUser = model;
        new LocalStorage(RuntimeEnvironment.getApplication()).setCurrentUser(model);
        return model;
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, AppHost.waitFor(WAIT, condition));
    }

    /** The activity start that the app asks for next, which must come. */
    protected static Intent nextStart() {
        Intent intent = AppHost.nextStart(WAIT);
        assertNotNull("no activity was started", intent);
        return intent;
    }

    protected static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last alert that the app showed (its progress spinner aside), or null. */
    protected static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** The message of the alert that shows once the app's threads have run; the alert is closed. */
    protected static String alertMessage() {
        waitUntil("an alert", () -> latestAlert() != null && latestAlert().isShowing());
        AlertDialog alert = latestAlert();
        alert.dismiss();
        ShadowLooper.idleMainLooper();
        return shadowOf(alert).getMessage().toString();
    }

    /**
     * The message of an alert from UIHelper.msbox2, whose caller sets what its dismissal does
     * after it shows: a user reads it first, so it is closed only once that is set.
     */
    protected static String closingAlertMessage() {
        waitUntil("the alert's dismiss listener", () -> latestAlert() != null
                && ReflectionHelpers.getField(latestAlert(), "mDismissMessage") != null);
        return alertMessage();
    }

    /** The last dialog of this type that shows once the app's threads have run. */
    protected static <T extends Dialog> T shownDialog(Class<T> type) {
        waitUntil("a " + type.getSimpleName(), () -> latestShowing(type) != null);
        return latestShowing(type);
    }

    private static <T extends Dialog> T latestShowing(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
                return type.cast(shown.get(i));
            }
        }
        return null;
    }

    /** The view on screen that shows this text (a layout onClick target without an id). */
    protected static View viewWithText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static List<String> rowTexts(ViewGroup container, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(textOf(container.getChildAt(i), id));
        }
        return texts;
    }

    /** Launches the screen and waits until its list container holds this many rows. */
    protected static ViewGroup launchAndWaitForRows(Class<? extends Activity> screen, int containerId, int rows) {
        Activity activity = AppHost.launch(screen, new Intent());
        ViewGroup container = activity.findViewById(containerId);
        waitUntil(rows + " rows", () -> container.getChildCount() >= rows);
        return container;
    }

    /** A tap on the view. */
    protected static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    protected static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
