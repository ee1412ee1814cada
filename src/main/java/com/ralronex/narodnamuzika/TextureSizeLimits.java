package com.ralronex.narodnamuzika;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, recorded by
 * MaxTextureSizeLinearLayout on its first hardware draw. Until then the values are 2048, the
 * smallest maximum texture size OpenGL ES 2.0 allows, so they hold on every device.
 */
public class TextureSizeLimits {
    /**
     * Both values start at the guaranteed minimum, so code that reads them before the first draw
     * stays within limits.
     */
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;
}
