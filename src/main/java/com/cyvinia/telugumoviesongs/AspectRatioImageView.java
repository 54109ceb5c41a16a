/*
 * Sizes an ImageView so its drawable keeps its aspect ratio. The aspectMode attribute picks which
 * side of the parent's measure spec drives the size, and the other side is derived from the
 * drawable's intrinsic proportions. An optional anchor ancestor, found by id, can cap the usable
 * area at a fraction of that ancestor's size. onMeasure always ends by passing specs to
 * ImageView.onMeasure: the original specs when no rule applies, EXACTLY specs when one does.
 */
package com.cyvinia.telugumoviesongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Decoded once from aspectMode; both true means fit inside the usable box, and only one true
     * means that side drives the other.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Resource id of the ancestor whose size caps this view. It is looked up by walking parents on
     * every measure pass.
     */
    private final int anchorViewId;
    /**
     * Fractions of the anchor's size, both defaulting to 1.0. If both stay at 1.0, the anchor is
     * ignored even when it is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray array = context.obtainStyledAttributes(
                attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1: size from width, bit 2: size from height
        matchWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        // With aspectMode 3 both bits are set, so both flags are true and the fit-inside branch is
        // used.
        matchHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means there is no anchor, and the ancestor search below is skipped.
        anchorViewId = array.getResourceId(R.styleable.AspectRatioImageView_maxSizeAnchor, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int upperSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
        int upperSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
        int leftRightPadding = getPaddingLeft() + getPaddingRight();
        int topBottomPadding = getPaddingTop() + getPaddingBottom();
        // Spec size minus padding. This can go negative when padding exceeds the spec.
        double upperSpecUsableWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - leftRightPadding);
        double upperSpecUsableHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - topBottomPadding);
        if (anchorViewId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
            // limit the usable size to a fraction of the anchor ancestor's size
            ViewParent ancestor = getParent();
            while (true) {
                if (ancestor == null) {
                    break;
                } else if ((ancestor instanceof View) && ((View) ancestor).getId() == anchorViewId) {
                    ViewGroup.LayoutParams layoutParams = ((View) ancestor).getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size and is used directly;
                        // otherwise the last measured width is used. For example, an anchor 400 px
                        // wide with ratio 0.5 and 20 px of padding gives 180.
                        double maxWidth = layoutParams.width > 0 ? ((double) layoutParams.width * widthRatio) - ((double) leftRightPadding) : (((double) ((View) ancestor).getMeasuredWidth()) * widthRatio) - ((double) leftRightPadding);
                        double maxHeight = layoutParams.height > 0 ? ((double) layoutParams.height * heightRatio) - ((double) topBottomPadding) : (((double) ((View) ancestor).getMeasuredHeight()) * heightRatio) - ((double) topBottomPadding);
                        // The cap only ever shrinks the usable size. A non-positive cap, such as
                        // from an unmeasured anchor, is dropped in favour of the spec.
                        if (maxHeight <= 0.0d || upperSpecUsableHeight <= maxHeight) {
                            maxHeight = upperSpecUsableHeight;
                        }
                        if (maxWidth <= 0.0d || upperSpecUsableWidth <= maxWidth) {
                            maxWidth = upperSpecUsableWidth;
                        }
                        upperSpecUsableWidth = maxWidth;
                        upperSpecUsableHeight = maxHeight;
                    }
                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                } else {
                    ancestor = ancestor.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (matchWidth && matchHeight) {
            double drawableWidth = (double) drawable.getIntrinsicWidth();
            double drawableHeight = (double) drawable.getIntrinsicHeight();
            if (drawableWidth <= 0.0d || drawableHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller scale keeps both sides inside the box. For a usable 300x200 and a
            // 100x100 drawable, min(3, 2) = 2 gives 200x200 before padding.
            double scalingFactor = Math.min(Math.abs(upperSpecUsableWidth / drawableWidth), Math.abs(upperSpecUsableHeight / drawableHeight));
            // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
            // back on so the spec covers the whole view.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((drawableWidth * scalingFactor) + 0.5d)) + leftRightPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(((int) ((scalingFactor * drawableHeight) + 0.5d)) + topBottomPadding, MeasureSpec.EXACTLY));
        } else if (matchWidth) {
            double drawableWidth = (double) drawable.getIntrinsicWidth();
            double drawableHeight = (double) drawable.getIntrinsicHeight();
            if (drawableWidth <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Width stays as the parent gave it, and height follows the ratio. A 200x100 drawable
            // in a usable width of 300 gets a height of 150 plus padding.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((drawableHeight * upperSpecUsableWidth) / drawableWidth) + 0.5d)) + topBottomPadding, MeasureSpec.EXACTLY));
        } else if (matchHeight) {
            double drawableWidth = (double) drawable.getIntrinsicWidth();
            double drawableHeight = (double) drawable.getIntrinsicHeight();
            if (drawableHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Mirror of the width case: height stays as given, and width is scaled from the
            // drawable's proportions.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((drawableWidth * upperSpecUsableHeight) / drawableHeight) + 0.5d)) + leftRightPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            // aspectMode 0, or no bits set, leaves measuring entirely to ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
