/*
 * The host's part of running the app under Robolectric, where no Android system runs it: it
 * starts the activities that the app asks Android to start, lets the main looper run while the
 * app's own threads work, and reads what a screen shows.
 */
package com.dramebex.giveaway.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class AppHost {
    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    private AppHost() {
    }

    /** Creates, starts and resumes the activity with this intent, as a launch does. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Runs the main looper, and lets the app's threads run, until the condition holds or the time
     * is up; says whether it holds.
     */
    public static boolean waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next activity start that the app asked for within the time, or null. */
    public static Intent nextStart(long millis) {
        final Intent[] next = new Intent[1];
        waitFor(millis, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the app asks for next, within the time, as Android would; or null. */
    public static Activity followStart(long millis) throws ClassNotFoundException {
        Intent intent = nextStart(millis);
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(activityClass, intent);
    }

    /** Ends every activity that this host started, as the system does when the app goes. */
    public static void destroyAll() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // an activity that the app finished may be past these steps
            }
        }
        controllers.clear();
    }

    /** The activity's name and every text that it shows. */
    public static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            screen.append("\n  ").append(text);
        }
        return screen.toString();
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
