/*
 * A TextView that always reports itself focused and passes on only focus gains, both for the view
 * and for its window. TextView behaviour that runs only while the view is focused, such as a
 * marquee, therefore keeps running after another view or window takes focus.
 */
package com.ralronex.narodnamuzika;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Always report the view as focused
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Because losses never reach TextView, its focus handling never sees the view as
        // unfocused.
        if (focused) {
            // Focus loss is ignored
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            // Window focus loss is ignored
            super.onWindowFocusChanged(focused);
        }
    }

}
