/*
 * Stand-in for the Spotlight tour library, which is not served here. start() lays an overlay in
 * the overlay colour over the activity, clears the current target's shape at its point and shows
 * its title and description; a touch moves to the next target, and after the last one the overlay
 * goes. The listeners hear each start and end.
 */
package com.takusemba.spotlight.target;

import android.graphics.PointF;

import com.takusemba.spotlight.shape.Shape;

public interface Target {
    PointF getPoint();

    Shape getShape();

    /** Title and description, shown beside the hole. */
    String getText();

    void started();

    void ended();
}
