/*
 * Adds a divider line and spacing to a linear RecyclerView, but only before items whose view
 * holder reports itself selected. getItemOffsets reserves the room: divider thickness plus padding
 * ahead of each decorated item, and edge spacing on the first content item and the last item.
 * onDraw then paints the theme's list divider into that leading gap. Both go through
 * shouldDecorate, so the offsets and the drawing agree on which items get a line.
 */
package com.mivorio.dev516441.app491265;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Read from the theme's android:attr/listDivider; its intrinsic size is the thickness used for
     * both the offsets and the drawing.
     */
    private Drawable divider;

    //! Interface used by view holders to tell whether they get a divider
    public interface Selectable
    {
        /**
         * Returning true puts both the reserved gap and the drawn line before this holder's item.
         */
        boolean isSelected();
    }


    private int orientation;
    private boolean hasHeader;
    /**
     * Used for holders that don't implement Selectable; the constructor doesn't set it, so it
     * starts false and such holders get no divider.
     */
    private boolean selectedByDefault;

    /**
     * Gap between the divider and the item it precedes; edgeSpacing starts equal to it and pads
     * the first content item and the last item.
     */
    private int dividerPadding;
    private int edgeSpacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if(orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a header, adapter position 0 is the header and position 1 is the first content
        // item.
        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset( R.dimen.material_padding);
        edgeSpacing = dividerPadding;
    }

    private boolean shouldDecorate(View itemView, RecyclerView parent) {
        boolean selected = selectedByDefault;
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(itemView);
        if(holder instanceof Selectable) {
            selected = ((Selectable)holder).isSelected();
        }
        return selected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // this is the area between each child
        // for VERTICAL, left and right = 0
        // for HORIZONTAL, top and bottom = 0
        // if item is first, then first content space
        // if item is last, then last content space
        // if a divider is drawn, its size and padding are added before the item

        int childCount = parent.getAdapter().getItemCount();
        int index = parent.getChildLayoutPosition(view);

        int firstEdge = 0;
        int lastEdge = 0;
        // Because of the else-if, a list with a single content item gets only the leading edge
        // spacing, never the trailing one.
        if (index == (hasHeader ? 1 : 0)) {
            firstEdge = edgeSpacing;
        } else if(index == (parent.getAdapter().getItemCount() - 1)) {
            lastEdge = edgeSpacing;
        }

        // Example, vertical, header present, padding P, divider height H: a selected item at
        // position 1 gets top H+2P; a selected last item gets top H+P and bottom P; an unselected
        // middle item gets nothing.
        if (index > 0 ) {
            if (shouldDecorate(view, parent)) {
                firstEdge += dividerPadding;
                if (orientation == LinearLayoutManager.VERTICAL) {
                    outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                    outRect.set(0, divider.getIntrinsicHeight()+firstEdge, 0, lastEdge);
                } else { // horizontal
                    outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                    outRect.set(divider.getIntrinsicWidth()+firstEdge, 0, lastEdge, 0);
                }
            } else {
                if (orientation == LinearLayoutManager.VERTICAL) {
                    outRect.set(0, firstEdge, 0, lastEdge);
                } else { // horizontal
                    outRect.set(firstEdge, 0, lastEdge, 0);
                }
            }
        } else {
            // Position 0 never gets divider room, only edge spacing when it counts as the first or
            // last item.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, firstEdge, 0, lastEdge);
            } else { // horizontal
                outRect.set(firstEdge, 0, lastEdge, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // manage horizontal and vertical case

        int left;
        int right;
        int top;
        int bottom;
        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Walks attached children rather than adapter positions, and starts at 1, so the first
            // child on screen draws no line.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    float translationY = child.getTranslationY();
                    // The line ends exactly at the child's top minus its margin and follows
                    // translationY, with 0.5 added before the int cast, so it moves with animating
                    // items. Example: top 200, margin 0, height 2, translation 0 gives bounds 198
                    // to 200.
                    top = child.getTop() - params.topMargin - dividerHeight + (int) (translationY + 0.5f);
                    bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else { // horizontal
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            // the divider's intrinsic height is used as its thickness
            final int dividerWidth = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    float translationX = child.getTranslationX();
                    // Same placement on the x axis: the line ends at the child's left edge minus
                    // its left margin, shifted by translationX.
                    left = child.getLeft() - params.leftMargin - dividerWidth + (int) (translationX + 0.5f);
                    right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
