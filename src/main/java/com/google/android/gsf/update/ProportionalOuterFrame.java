/*
 * A RelativeLayout that sizes its own padding, and a child's minimum height, in proportion to the
 * space it is given. On each measure pass it derives side padding from the width and the title
 * area's minimum height from the height, using resource fractions, and adds a fixed bottom padding
 * before RelativeLayout measures the children. The derived sizes only grow until a configuration
 * change resets them to zero.
 */
package com.google.android.gsf.update;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gsf.R;

public class ProportionalOuterFrame extends RelativeLayout {
    /**
     * Largest values computed since the last configuration change; zero means none has been
     * computed yet.
     */
    private int mTitleHeight;
    private int mSideMargin;

    public ProportionalOuterFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProportionalOuterFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProportionalOuterFrame(Context context) {
        super(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Allow the title height and side margin to be updated by onMeasure()
        // when the orientation changes.
        mTitleHeight = 0;
        mSideMargin = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Resources resources = getContext().getResources();

        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // getFraction with a base and parent base of 1 returns the plain fraction, so a fraction
        // of 0.25 on an 800 px height gives a title height of 200. Math.max keeps the largest
        // result, so a later, smaller measure pass cannot shrink it.
        mTitleHeight = Math.max(mTitleHeight, (int)(measuredHeight * resources.getFraction(
                R.dimen.setup_wizard_title_height_fraction, 1, 1)));

        mSideMargin = Math.max(mSideMargin, (int)(measuredWidth * resources.getFraction(
                R.dimen.setup_wizard_border_width_fraction, 1, 1)));

        final int bottomMargin = resources.getDimensionPixelSize(R.dimen.setup_wizard_margin_bottom);
        // Padding and the title area's minimum height are set before super.onMeasure, so
        // RelativeLayout measures the children against them in this same pass.
        setPadding(mSideMargin, 0, mSideMargin, bottomMargin);

        final View titleArea = findViewById(R.id.title_area);
        if (titleArea != null) {
            titleArea.setMinimumHeight(mTitleHeight);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
