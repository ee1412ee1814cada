/*
 * A FrameLayout that paints a scrim drawable over the four system-window inset strips once
 * fitSystemWindows has given it insets. The drawable comes from the view's styled attributes at
 * construction. Drawing stays off until insets arrive and is then turned on only if a drawable
 * exists. draw lets the children paint first and then covers the top, bottom, left and right
 * strips, while the attach and detach hooks make the view the drawable's callback so an animated
 * drawable can redraw it.
 */
package com.ralronex.narodnamuzika;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();


    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            // Index 0 is the first attribute of the ScrimInsetsFrameLayout styleable; the drawable
            // is null when the layout sets none.
            scrimDrawable = a.getDrawable(0);
            a.recycle();

            // There is nothing to paint until insets are known, so draw is skipped for now.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Example: a 1080 x 1920 view with insets top 72 and bottom 144 gets a top strip (0, 0,
        // 1080, 72) and a bottom strip (0, 1776, 1080, 1920); the side strips span 72..1776, so
        // they don't repaint the corners.
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips on the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy, so later changes to the caller's Rect do not move the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {

    }

}
