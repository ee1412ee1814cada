/*
 * Exercises the app's custom views and its Glide module one at a time, each on a context themed
 * with AppTheme so that theme attributes resolve. The drawing checks use RecordingCanvas, which
 * keeps a copy of every drawRect rectangle and reports whatever hardware flag and bitmap limits
 * the test sets. Views are measured and laid out by hand, since none of them is attached to a
 * window. Several tests call protected members or read static fields directly, which works only
 * because the tests share the app's package.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widgets do what their code says, and Glide finds and applies GlideConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * AppTheme supplies theme attributes such as listDivider, which the divider test reads below.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() {
        final List<DecodeFormat> formats = new ArrayList<DecodeFormat>();
        // Records every format passed to setDecodeFormat while still applying it through the
        // superclass.
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        // ManifestParser collects the GlideModule entries declared in the manifest's meta-data;
        // exactly one is expected, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        modules.get(0).applyOptions(context, builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, formats.get(0));
    }

    /** A canvas that records the rectangles drawn on it and can pass for a hardware one. */
    static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<Rect>();
        boolean hardware;

        @Override
        public void drawRect(Rect r, Paint paint) {
            // A copy is kept because the caller may reuse the same Rect object between draws.
            rects.add(new Rect(r));
        }

        @Override
        public boolean isHardwareAccelerated() {
            return hardware;
        }

        @Override
        public int getMaximumBitmapWidth() {
            // The fixed limits of 4096 by 8192 are what the layout is expected to copy into
            // TextureSizeLimits once the canvas reports hardware.
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 8192;
        }
    }

    @Test
    public void scrimInsetsLayoutsConsumeInsetsAndPaintThemAsFourBands() throws Exception {
        // The insetForeground attribute gives the scrim a colour, so there is something to paint.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        for (Class<?> type : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            // All three layout types must have a (Context, AttributeSet) constructor.
            ViewGroup layout = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            layout.layout(0, 0, 200, 400);
            assertTrue(layout.willNotDraw());
            // The Rect holds insets of 10 left, 24 top, 20 right and 48 bottom; returning true
            // means the layout consumed them, after which it must draw.
            assertTrue((Boolean) type.getDeclaredMethod("fitSystemWindows", Rect.class).invoke(layout, new Rect(10, 24, 20, 48)));
            assertFalse(layout.willNotDraw());
            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            // For the 200 by 400 layout: the top band runs from 0 to 24; the bottom band runs from
            // 400 - 48 = 352 to 400; the left band is 10 wide between 24 and 352; the right band
            // starts at 200 - 20 = 180.
            assertEquals(type.getSimpleName(), "[Rect(0, 0 - 200, 24), Rect(0, 352 - 200, 400), Rect(0, 24 - 10, 352), Rect(180, 24 - 200, 352)]",
                    canvas.rects.toString());
        }
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOfAHardwareCanvasOnly() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // The current static value is saved first, because a software canvas must leave it
        // unchanged.
        int width = TextureSizeLimits.maxBitmapWidth;
        RecordingCanvas canvas = new RecordingCanvas();
        // hardware is still false here, so onDraw must not record anything.
        layout.onDraw(canvas);
        assertEquals(width, TextureSizeLimits.maxBitmapWidth);
        canvas.hardware = true;
        layout.onDraw(canvas);
        assertEquals(4096, TextureSizeLimits.maxBitmapWidth);
        assertEquals(8192, TextureSizeLimits.maxBitmapHeight);
        // The layout still reports willNotDraw, even though onDraw was called directly.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void scrollingTextViewKeepsItsFocus() {
        ScrollingTextView text = new ScrollingTextView(context);
        final List<Boolean> heard = new ArrayList<Boolean>();
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                heard.add(hasFocus);
            }
        });
        text.onFocusChanged(true, View.FOCUS_DOWN, null);
        text.onFocusChanged(false, View.FOCUS_DOWN, null);
        // Focus is gained and then lost, but the listener hears only true and the view stays
        // focused.
        assertEquals("[true]", heard.toString());
        assertTrue(text.isFocused());
    }

    /**
     * Reports a divider according to the flag given at construction, which the adapter below sets
     * from the view type.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean shouldDraw() {
            return divider;
        }
    }

    @Test
    public void selectiveDividerOffsetsOnlyItemsThatAskForADivider() {
        final boolean[] dividers = {true, true, false, false};
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                // View type 1 marks the rows that ask for a divider, so each holder's flag follows
                // dividers[position].
                return new Holder(new View(parent.getContext()), viewType == 1);
            }

            @Override
            public int getItemViewType(int position) {
                return dividers[position] ? 1 : 0;
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                // Every row is 100 by 10 pixels, so all four rows fit in the 500-pixel-high list.
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
            }

            @Override
            public int getItemCount() {
                return dividers.length;
            }
        });
        // Without this measure and layout the list has no children to decorate.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayout.VERTICAL);
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        // The divider height comes from the theme's listDivider drawable, so the expected offsets
        // follow whatever drawable the theme supplies.
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        List<String> offsets = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Rect out = new Rect();
            decoration.getItemOffsets(out, list.getChildAt(i), list, null);
            offsets.add(out.top + "/" + out.bottom);
        }
        // Rows 0 and 1 ask for a divider, yet only row 1 gets a top offset, equal to the padding
        // on both sides plus the divider height. Row 3 gets only a bottom padding even though it
        // does not ask. With a padding of 16 and a divider of 2, the result would be "[0/0, 34/0,
        // 0/0, 0/16]".
        assertEquals("[0/0, " + (2 * padding + divider) + "/0, 0/0, 0/" + padding + "]", offsets.toString());
    }

    @Test
    public void nestedScrollWebViewScrollsWithItsNestedParent() {
        NestedScrollView parent = new NestedScrollView(context);
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);
        assertTrue(web.isNestedScrollingEnabled());
        // A DOWN event at y 100 must start nested scrolling with the NestedScrollView parent.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertTrue(web.hasNestedScrollingParent());
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 80, 0));
        // After a 20-pixel move, the UP event must end nested scrolling.
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 80, 0));
        assertFalse(web.hasNestedScrollingParent());
        web.setNestedScrollingEnabled(false);
        // Once nested scrolling is disabled, a new DOWN event must not start it again.
        web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertFalse(web.hasNestedScrollingParent());
    }
}
