/*
 * Stand-in for the Spotlight tour library, which is not served here. start() lays an overlay in
 * the overlay colour over the activity, clears the current target's shape at its point and shows
 * its title and description; a touch moves to the next target, and after the last one the overlay
 * goes. The listeners hear each start and end.
 */
package com.takusemba.spotlight.target;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;

import com.takusemba.spotlight.OnTargetStateChangedListener;
import com.takusemba.spotlight.shape.Circle;
import com.takusemba.spotlight.shape.Shape;

public class SimpleTarget implements Target {
    private final PointF point;
    private final Shape shape;
    private final String text;
    private final OnTargetStateChangedListener<SimpleTarget> listener;

    private SimpleTarget(Builder builder) {
        point = builder.point;
        shape = builder.shape;
        text = builder.title + "\n" + builder.description;
        listener = builder.listener;
    }

    @Override
    public PointF getPoint() {
        return point;
    }

    @Override
    public Shape getShape() {
        return shape;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void started() {
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    @Override
    public void ended() {
        if (listener != null) {
            listener.onEnded(this);
        }
    }

    public static class Builder {
        private PointF point = new PointF();
        private Shape shape = new Circle(100f);
        private CharSequence title = "";
        private CharSequence description = "";
        private OnTargetStateChangedListener<SimpleTarget> listener;

        public Builder(Activity activity) {
        }

        /** The centre of the view, in window coordinates. */
        public Builder setPoint(View view) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            point = new PointF(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
            return this;
        }

        public Builder setShape(Shape shape) {
            this.shape = shape;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setOnSpotlightStartedListener(OnTargetStateChangedListener<SimpleTarget> listener) {
            this.listener = listener;
            return this;
        }

        public SimpleTarget build() {
            return new SimpleTarget(this);
        }
    }
}
