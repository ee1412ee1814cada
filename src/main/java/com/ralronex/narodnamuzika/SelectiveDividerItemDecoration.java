/*
 * A RecyclerView decoration that draws the theme's listDivider before chosen items and adds
 * spacing at the ends of the list. Each child's view holder decides: if it implements
 * DividerProvider, its shouldDraw answer is used, and otherwise the allDividers default applies,
 * which nothing here sets, so it stays false. getItemOffsets reserves room for the divider plus
 * padding, and onDraw paints the divider into that room just before each chosen child. The
 * orientation decides whether space and dividers run vertically or horizontally.
 */
package com.ralronex.narodnamuzika;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by a view holder to choose, per item, whether a divider goes before it; its
     * answer replaces the allDividers default.
     */
    public interface DividerProvider {
        boolean shouldDraw();
    }

    private Drawable divider;
    private boolean skipFirst;
    private boolean allDividers;
    private int orientation;
    private int padding;
    private int offset;

    /**
     * Reads the theme's listDivider drawable. The orientation must be LinearLayout.HORIZONTAL or
     * VERTICAL, or construction throws IllegalArgumentException. padding and offset both start as
     * the material_padding dimension in pixels, and skipFirst puts the leading end offset on
     * position 1 rather than 0.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray dividerAttrs = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.listDivider});
        divider = dividerAttrs.getDrawable(0);
        dividerAttrs.recycle();
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.skipFirst = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.offset = padding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        boolean shouldDraw = allDividers;
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof DividerProvider) {
            DividerProvider dp = (DividerProvider) holder;
            shouldDraw = dp.shouldDraw();
        }
        return shouldDraw;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Here top and bottom mean leading and trailing along the orientation. The leading offset
        // goes on position 1 and the trailing one on the last position; with only two items,
        // position 1 takes the leading offset and not the trailing one.
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int top = 0;
        int bottom = 0;
        if (position == (skipFirst ? 1 : 0)) {
            top = offset;
        } else if (position == (itemCount - 1)) {
            bottom = offset;
        }

        // Position 0 never gets divider room. Example, vertical, padding 16, divider height 2:
        // position 1 with a divider gets a top of 16 + 16 + 2 = 34, which leaves padding above the
        // 2-pixel band that onDraw fills.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            top += padding;
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, top + divider.getIntrinsicHeight(), 0, bottom);
            } else { //HORIZONTAL
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(top + divider.getIntrinsicWidth(), 0, bottom, 0);
            }
        } else {
            // Without a divider only the end offsets apply.
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else { //HORIZONTAL
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            final int left = parent.getPaddingLeft();
            // The divider spans the parent's width inside its horizontal padding.
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child never gets a divider drawn,
            // whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                            child.getLayoutParams();
                    // The divider sits just above the margin-adjusted top edge and follows translation so
                    // it moves with item animations; adding 0.5 rounds to the nearest pixel.
                    final int dividerTop = (int) (child.getTranslationY() + 0.5f) +
                            (child.getTop() - params.topMargin) - dividerHeight;
                    divider.setBounds(left, dividerTop, right, dividerTop + dividerHeight);
                    divider.draw(c);
                }
            }
        } else { //HORIZONTAL
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                            child.getLayoutParams();
                    // The same placement as the vertical case, along x: the divider ends at the
                    // child's margin-adjusted left edge and follows translationX, rounded to the
                    // nearest pixel by adding 0.5.
                    final int dividerLeft = (int) (child.getTranslationX() + 0.5f) +
                            (child.getLeft() - params.leftMargin) - dividerWidth;
                    divider.setBounds(dividerLeft, top, dividerLeft + dividerWidth, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
