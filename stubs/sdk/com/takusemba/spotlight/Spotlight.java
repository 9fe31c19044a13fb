/*
 * Stand-in for the Spotlight tour library, which is not served here. start() lays an overlay in
 * the overlay colour over the activity, clears the current target's shape at its point and shows
 * its title and description; a touch moves to the next target, and after the last one the overlay
 * goes. The listeners hear each start and end.
 */
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.takusemba.spotlight.target.Target;

import java.util.ArrayList;
import java.util.List;

public class Spotlight {
    private final Activity activity;
    private int overlayColorRes;
    private long duration;
    private TimeInterpolator animation;
    private final List<Target> targets = new ArrayList<>();
    private boolean closedOnTouchedOutside;
    private OnSpotlightStateChangedListener stateListener;

    private Spotlight(Activity activity) {
        this.activity = activity;
    }

    public static Spotlight with(Activity activity) {
        return new Spotlight(activity);
    }

    public Spotlight setOverlayColor(int colorRes) {
        overlayColorRes = colorRes;
        return this;
    }

    public Spotlight setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Spotlight setAnimation(TimeInterpolator animation) {
        this.animation = animation;
        return this;
    }

    public Spotlight setTargets(List<? extends Target> targets) {
        this.targets.clear();
        this.targets.addAll(targets);
        return this;
    }

    public Spotlight setClosedOnTouchedOutside(boolean closedOnTouchedOutside) {
        this.closedOnTouchedOutside = closedOnTouchedOutside;
        return this;
    }

    public Spotlight setOnSpotlightStateListener(OnSpotlightStateChangedListener listener) {
        stateListener = listener;
        return this;
    }

    public void start() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        SpotlightView overlay = new SpotlightView(activity, activity.getResources().getColor(overlayColorRes));
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(duration).setInterpolator(animation);
        if (stateListener != null) {
            stateListener.onStarted();
        }
        overlay.showTarget(0);
    }

    /** The overlay: the colour with the current target's shape cleared, and its text. */
    private class SpotlightView extends FrameLayout {
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextView text;
        private final int color;
        private int current = -1;

        SpotlightView(Context context, int color) {
            super(context);
            this.color = color;
            setWillNotDraw(false);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            text = new TextView(context);
            text.setTextColor(Color.WHITE);
            text.setTextSize(18);
            text.setPadding(48, 48, 48, 48);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        void showTarget(int index) {
            if (current >= 0) {
                targets.get(current).ended();
            }
            current = index;
            if (index >= targets.size()) {
                ((ViewGroup) getParent()).removeView(this);
                if (stateListener != null) {
                    stateListener.onEnded();
                }
                return;
            }
            Target target = targets.get(index);
            text.setText(target.getText());
            // The text goes below a target in the upper half of the screen, above one in the lower.
            int half = getResources().getDisplayMetrics().heightPixels / 2;
            LayoutParams params = (LayoutParams) text.getLayoutParams();
            params.gravity = target.getPoint().y < half ? Gravity.BOTTOM : Gravity.TOP;
            text.setLayoutParams(params);
            target.started();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(color);
            if (current >= 0 && current < targets.size()) {
                Target target = targets.get(current);
                target.getShape().draw(canvas, target.getPoint(), clearPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && closedOnTouchedOutside) {
                showTarget(current + 1);
            }
            // The tour keeps every touch from the screen below it.
            return true;
        }
    }
}
