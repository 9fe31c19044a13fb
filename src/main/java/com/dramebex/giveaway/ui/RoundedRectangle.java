/*
 * Implements the spotlight library's Shape so its overlay can cut out a rounded rectangle; width,
 * height and corner radius are fixed at construction, and draw reuses them unchanged on every
 * call.
 */
package com.dramebex.giveaway.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.takusemba.spotlight.shape.Shape;

/**
 * Spotlight shape: a rounded rectangle of the given size, centred on the target's point.
 */
public class RoundedRectangle implements Shape {
    private final float width;
    private final float height;
    private final float radius;

    public RoundedRectangle(float width, float height, float radius) {
        this.width = width;
        this.height = height;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, PointF point, Paint paint) {
        // Half of each size goes either side of the point: width 200 at x 500 spans 400 to 600.
        RectF rect = new RectF(point.x - width / 2, point.y - height / 2, point.x + width / 2, point.y + height / 2);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
