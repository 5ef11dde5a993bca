/*
 * Relative layout that paints a drawable scrim over the edge strips covered by system window
 * insets, using the same styleable as ScrimInsetsFrameLayout. fitSystemWindows stores the insets,
 * turns drawing on when a scrim exists and requests a redraw. draw then paints four bands over the
 * children. The drawable's callback is bound only while the view is attached.
 */
package com.mivorio.dev516441.app491265;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable insetsScrim;

    /**
     * Null until fitSystemWindows runs, and draw skips the bands before that.
     */
    private Rect insets;
    /**
     * Reused for each of the four bands so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {

        // Reads the ScrimInsetsFrameLayout styleable; index 0 is its first attribute, taken as the
        // scrim drawable, and it stays null when the attribute is not set.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        insetsScrim = array.getDrawable(0);

        // After recycle the TypedArray must not be read again.
        array.recycle();

        // The view's own drawing stays off until insets arrive; fitSystemWindows turns it on only
        // when a scrim exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The base draw comes first so that the bands are painted over the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetsScrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the bands on the visible edges while scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // The top and bottom bands span the full width, and the sides fill only the height
            // between them; for example, with a height of 1280 and insets top 50 and bottom 100,
            // the sides run from 50 to 1180.
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Kept as a private copy, so later changes to the passed Rect do not move the bands.
        this.insets = new Rect(insets);
        setWillNotDraw(insetsScrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so child views are not offered them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetsScrim != null) {
            // Binding lets the drawable request redraws of this view; clearing the callback on
            // detach stops the drawable from referring to the view.
            insetsScrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetsScrim != null) {
            insetsScrim.setCallback(null);
        }
    }

    /**
     * Declares no methods, and setOnInsetsCallback only stores the instance.
     */
    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
