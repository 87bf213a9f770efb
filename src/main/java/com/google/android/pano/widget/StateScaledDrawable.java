/*
 * Draws a wrapped drawable resized and faded by per-state settings. A state change picks the first
 * StateProperties whose state list matches and stores it as the current entry. Each draw centres
 * the wrapped drawable in this drawable's bounds at the current scale, with the current alpha
 * multiplied by the alpha set through setAlpha. The current entry stays as it was when no entry
 * matches; before any match, draw uses scale 1 and alpha 255.
 */
package com.google.android.pano.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

/**
 * Draws another drawable with the alpha and scale of the first StateProperties whose state matches
 * the current state, scaled about the centre of the bounds.
 */
public class StateScaledDrawable extends Drawable {

    /**
     * One state rule: the alpha (0 to 255) and scale to use while the drawable's state matches
     * state.
     */
    public static class StateProperties {
        public int alpha;
        public float scale;
        public int[] state;
    }

    private final Drawable mDrawable;
    private final StateProperties[] mProperties;
    /**
     * The last entry that matched, or null until one has; draw falls back to full size and alpha.
     */
    private StateProperties mCurrent;
    private int mAlpha = 255;

    public StateScaledDrawable(Drawable drawable, StateProperties[] properties) {
        mDrawable = drawable;
        mProperties = properties;
        // Picks a starting entry from the drawable's state as it is when constructed.
        onStateChange(getState());
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Entries are tried in array order and the first match wins, so a more specific state set
        // must come before a broader one.
        for (StateProperties p : mProperties) {
            if (StateSet.stateSetMatches(p.state, state)) {
                // Returning false for an unchanged match tells the framework there is no need to
                // redraw.
                if (p == mCurrent) return false;
                mCurrent = p;
                invalidateSelf();
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float scale = mCurrent == null ? 1f : mCurrent.scale;
        int w = (int) (b.width() * scale), h = (int) (b.height() * scale);
        // The right and bottom edges are left plus w and top plus h, so odd sizes keep their full
        // width. Example: bounds 0,0,100,50 at scale 0.8 gives w 80 and h 40, centred at 50,25 as
        // 10,5,90,45.
        mDrawable.setBounds(b.centerX() - w / 2, b.centerY() - h / 2,
                b.centerX() - w / 2 + w, b.centerY() - h / 2 + h);
        // Combines both alphas on the 0 to 255 scale; a state alpha of 128 with setAlpha(128)
        // gives 128 * 128 / 255 = 64.
        mDrawable.setAlpha((mCurrent == null ? 255 : mCurrent.alpha) * mAlpha / 255);
        mDrawable.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
