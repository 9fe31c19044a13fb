/*
 * Stand-in for the Spotlight tour library, which is not served here. start() lays an overlay in
 * the overlay colour over the activity, clears the current target's shape at its point and shows
 * its title and description; a touch moves to the next target, and after the last one the overlay
 * goes. The listeners hear each start and end.
 */
package com.takusemba.spotlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/** The hole cut into the overlay around a target. */
public interface Shape {
    /** Draws the shape centred on point with paint, which clears the overlay. */
    void draw(Canvas canvas, PointF point, Paint paint);
}
