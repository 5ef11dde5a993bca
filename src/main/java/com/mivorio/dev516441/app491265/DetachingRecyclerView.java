/*
 * Drops its adapter whenever the view is detached from a window, so the adapter and its item views
 * are let go when the view leaves the screen.
 */
package com.mivorio.dev516441.app491265;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the existing item views before the adapter is cleared; a
        // reattached view shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
