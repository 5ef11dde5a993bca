/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * a bitmask mode, an ancestor id and two ratios from styled attributes. onMeasure can first cap
 * the available content size at a fraction of the ancestor with that id, then fits the drawable
 * inside both bounds or derives one side from the other. It falls back to the normal ImageView
 * measure when there is no drawable, no mode bit is set, or an intrinsic size needed for the math
 * is not positive.
 */
package com.mivorio.dev516441.app491265;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 derives height from width and bit 2 derives width from height; a value of 3 sets
		// both, which fits the drawable inside both bounds. The indices are positions in the
		// styleable array.
		final int dimMode = array.getInt(0, 0);
		heightFromWidth = ((dimMode & 1) == 1);
		widthFromHeight = ((dimMode & 2) == 2);
		// -1 means no ancestor cap, and the check in onMeasure depends on this value.
		parentId = array.getResourceId(2, -1);
		widthRatio = array.getFloat(3, 1.0f);
		heightRatio = array.getFloat(1, 1.0f);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode;
        int heightMode;
        int widthSize;
        int heightSize;

		widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // These are content sizes without padding, taken from the spec size whatever its mode, so
        // they can be zero or negative.
        double optWidth = View.MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double optHeight = View.MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // The ancestor walk runs only when an id is set and at least one ratio differs from 1.0.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Limit the width/height to any defined fraction of the parent view.
            ViewParent viewParent = this.getParent();
            View parent = (viewParent instanceof View) ? (View) viewParent : null;
            while (parent != null) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams layout = parent.getLayoutParams();
                    if (layout != null) {
                        // A fixed layout size is preferred; otherwise the ancestor's last measured
                        // size is used. Example: width 600, widthRatio 0.5, horizontal padding 20
                        // gives 280, so an optWidth of 400 drops to 280.
                        double relWidth = (layout.width > 0) ? layout.width : parent.getMeasuredWidth();
                        relWidth = relWidth * widthRatio - hPadding;
                        double relHeight = (layout.height > 0) ? layout.height : parent.getMeasuredHeight();
                        relHeight = relHeight * heightRatio - vPadding;
                        if (relWidth > 0 && optWidth > relWidth) {
                            optWidth = relWidth;
                        }
                        if (relHeight > 0 && optHeight > relHeight) {
                            optHeight = relHeight;
                        }
                    }
                    // Stops at the first ancestor with a matching id, whether or not it has layout
                    // params.
                    parent = null;
                }
                else {
                    viewParent = parent.getParent();
                    parent = (viewParent instanceof View) ? (View) viewParent : null;
                }
                }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                final double iWidth = (double) d.getIntrinsicWidth();
                final double iHeight = (double) d.getIntrinsicHeight();
                if (iWidth > 0 && iHeight > 0) {
                    // Scale so the drawable fits within both boundaries
                    final double rw = Math.abs(optWidth / iWidth);
                    final double rh = Math.abs(optHeight / iHeight);
                    final double r = Math.min(rw, rh);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (iWidth * r + 0.5) + hPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (iHeight * r + 0.5) + vPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    // We Can't Do Math w/ 0, Forget It
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                final double iWidth = (double) d.getIntrinsicWidth();
                if (iWidth > 0) {
                    final double iHeight = (double) d.getIntrinsicHeight();
                    // The width spec is passed through unchanged, so an ancestor cap changes only
                    // the derived height. Example: optWidth 300 and a 200x100 drawable give an
                    // exact height of 150 plus vertical padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (optWidth * iHeight / iWidth + 0.5)
                                    + vPadding, MeasureSpec.EXACTLY));
                } else {
                    // We Can't Do Math w/ 0, Forget It
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                final double iHeight = (double) d.getIntrinsicHeight();
                if (iHeight > 0) {
                    final double iWidth = (double) d.getIntrinsicWidth();
                    // This mirrors the height-from-width branch. The height spec is kept as given,
                    // and the exact width is optHeight times the drawable's width-to-height ratio,
                    // plus horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (optHeight * iWidth / iHeight + 0.5)
                                    + hPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // We Can't Do Math w/ 0, Forget It
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // We Can't Do Math since we don't know what to base it on...
		        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
		} else {
            // We Can't Do Math since we don't know what is being scaled
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
