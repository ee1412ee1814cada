package com.ralronex.narodnamuzika;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Helper class for hardware-accelerated Views to get the Canvas's maximum
 * texture size.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
   public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      // A LinearLayout normally skips onDraw, so drawing is turned on to get a Canvas at least
      // once.
      setWillNotDraw(false);
   }

   public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      setWillNotDraw(false);
   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // Set the maximum texture size values once we know they're available (i.e., when this method has access to a
      // valid Canvas).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
            canvas.isHardwareAccelerated()) {
         // On software canvases or before ICE_CREAM_SANDWICH these fields keep their previous
         // values.
         TextureSizeLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
         TextureSizeLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
      }

      // The limits are only read once, so further drawing is not needed.
      setWillNotDraw(true);
   }
}
