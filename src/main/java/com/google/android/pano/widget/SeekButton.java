/*
 * Draws a focusable seek control: an icon slides along a horizontal track by a position fraction,
 * a stretched line fills from the start edge to the icon, and optional rate text sits just past
 * the icon. updatePosition records a target, and onDraw eases the drawn position toward it, asking
 * for new frames until the two match. updateDrawables rebuilds the icon, its clipped copy and the
 * line whenever the icon resources or direction change. onMeasure sets the icon sizes that onDraw
 * relies on, so a measure pass must come before drawing. Focus chooses between the full-size,
 * full-alpha look and a scaled-down, fainter one, and a nonzero mAnimationState swaps the static
 * icon for a three-copy slide animation.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.google.android.pano.R;

import java.text.DecimalFormat;

/** A seek button that stretches a line from its start to the seek icon and shows the rate. */
public class SeekButton extends View {

    /**
     * Resource id of the seek icon, the source for both mSeek and mClippedSeek in updateDrawables.
     */
    protected int mSeekRes;
    protected Drawable mSeek;
    /**
     * Copy of the seek icon clipped from the start side, drawn just behind mSeek so the two
     * overlap into a double icon.
     */
    protected ClipDrawable mClippedSeek;

    protected int mStretchRes;
    protected Drawable mStretch;

    protected int mTextColor;
    protected float mTextSize;
    protected int mTextPadding;
    // 1 = forward, 2 = backward
    protected int mDirection;

    protected Resources mRes;
    protected Paint mTextPaint;
    protected Rect mRect;

    /**
     * Active icon box, set in onMeasure to twice mSeek's intrinsic width and then scaled to the
     * measured height; zero until the first measure.
     */
    private int mIconWidth;
    private int mIconHeight;

    private int mInactiveIconWidth;
    private int mInactiveIconHeight;

    /**
     * Width of the sample text "125.5x", kept free at the far end of the track so the icon never
     * runs over the rate text.
     */
    private float mMaxTextWidth;

    // 0 = not animating, 1 and 2 = the two animation kinds
    protected int mAnimationState = 0;
    /**
     * Start time of the slide animation, or -1 while none is running.
     */
    protected long mAnimationStartTime = -1;

    private static final int ANIM_DURATION = 500;

    private static final int SNAP_DURATION = 150;
    /**
     * Moves smaller than this fraction of the track are applied at once, and larger jumps from
     * rest start an eased snap.
     */
    private static final float MIN_POSITION_CHANGE = 0.05f;

    /**
     * Fraction of the active icon size used when the view lacks focus; defaults to 0.73.
     */
    protected float mInactiveScale;

    protected int mSeekAlpha;
    protected int mSeekActiveAlpha;

    /**
     * Drawn position as a fraction of the travel distance: 0 puts the icon at the start edge and 1
     * puts it just short of the reserved text space.
     */
    protected float mPosition = 0;
    protected float mTargetPosition = 0;

    /**
     * elapsedRealtime at which the current snap began; onDraw measures easing progress from it.
     */
    protected long mStartSnapTime = 0;

    protected float mRate = 1.0f;
    /**
     * Text drawn beside the icon; null hides it.
     */
    protected String mDisplayRate = null;
    protected DecimalFormat mRateFormat = new DecimalFormat("#.#");

    /**
     * Defaults go first so attributes can override them, and initDefaults already builds the
     * drawables, so mSeek exists even when attrs is null.
     */
    public SeekButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint = new Paint();
        mRect = new Rect();

        mRes = context.getResources();

        initDefaults();

        if (null != attrs) {
            initFromAttributes(context, attrs);
        }
    }

    /**
     * The element code chooses what resId sets: 0 seek icon, 1 line drawable, 2 text color, 3
     * unfocused alpha, 4 focused alpha, 5 text size; other codes are ignored. Drawables are
     * rebuilt only when the id really changes.
     */
    public void setResource(int element, int resId) {
        switch (element) {
            case 0:
                if (mSeekRes != resId) {
                    mSeekRes = resId;
                    updateDrawables();
                    postInvalidate();
                }
                break;
            case 1:
                if (mStretchRes != resId) {
                    mStretchRes = resId;
                    updateDrawables();
                    postInvalidate();
                }
                break;
            case 3:
                // Only the low 8 bits of the integer resource are kept, so 300 becomes 44.
                setButtonAlpha(mRes.getInteger(resId) & 0xff);
                break;
            case 4:
                setButtonActiveAlpha(mRes.getInteger(resId) & 0xff);
                break;
            case 2:
                int color = mRes.getColor(resId);
                if (mTextColor != color) {
                    mTextColor = color;
                    mTextPaint.setColor(mTextColor);
                    postInvalidate();
                }
                break;
            case 5:
                float tSize = mRes.getDimension(resId);
                if (mTextSize != tSize) {
                    mTextSize = tSize;
                    mTextPaint.setTextSize(mTextSize);
                    postInvalidate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the low 8 bits as the unfocused alpha, so 0x1FF is stored as 255.
     */
    public void setButtonAlpha(int alpha) {
        if (mSeekAlpha != alpha) {
            mSeekAlpha = alpha & 0xff;
            postInvalidate();
        }
    }

    public void setButtonActiveAlpha(int alpha) {
        if (mSeekActiveAlpha != alpha) {
            mSeekActiveAlpha = alpha & 0xff;
            postInvalidate();
        }
    }

    /**
     * Example: at rest at 0.2, a call with 0.5 differs by 0.3, so the snap clock starts, the
     * target becomes 0.5 and onDraw eases from 0.2. A call with 0.22 differs by only 0.02, so the
     * position jumps straight there. While a snap is already running, a new far target keeps the
     * old start time.
     */
    public void updatePosition(float pos) {

        float posDelta = Math.abs(pos - mPosition);

        // if this isn't the first position, and we're not moving,
        // we're snapping to a new place...animate
        if (mTargetPosition == mPosition && posDelta > MIN_POSITION_CHANGE) {
            mStartSnapTime = SystemClock.elapsedRealtime();
        }

        mTargetPosition = pos;

        // skip small position changes
        if (posDelta < MIN_POSITION_CHANGE) {
            mPosition = mTargetPosition;
        }

        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int W = getWidth();
        int H = getHeight();

        boolean active = isActive();

        int seekW;
        if (active) {
            seekW = mIconWidth;
        } else {
            seekW = mInactiveIconWidth;
        }

        int seekIconWDiv2 = seekW / 2;

        // Icon centre at position 0, half an icon in from the start side's padding; direction 2
        // starts at the right edge.
        int x;
        if (mDirection == 1) {
            x = seekIconWDiv2 + getPaddingLeft();
        } else {
            x = getWidth() - seekIconWDiv2 - getPaddingRight();
        }

        // the maximum size for the stretchy part
        int stretchMax = (int) (W - getPaddingLeft() - getPaddingRight()
                - mMaxTextWidth - seekW);

        int xOffset = 1;
        if (mDirection == 2) {
            xOffset = -1;
        }

        // Each frame moves snapRatio of the gap that remains, not of the original gap. At 75 of
        // 150 ms the icon covers half of what is left, and at 150 ms it lands exactly on the
        // target.
        if (mPosition != mTargetPosition) {

            // interpolate our way in....
            float elapsedMs = SystemClock.elapsedRealtime() - mStartSnapTime;
            float snapRatio = elapsedMs / SNAP_DURATION;
            if (snapRatio >= 1.0f) {
                mPosition = mTargetPosition;
            } else {
                float diff = (mTargetPosition - mPosition);
                mPosition += diff * snapRatio;
                postInvalidateOnAnimation();
            }
        }

        // xOffset turns the shift leftward for direction 2.
        x += (int) (xOffset * stretchMax * mPosition);

        // seekOverlap is 5% of the icon width and stretchOverlap is half the width minus that.
        // With seekW 80 they are 4 and 36, so each of the two icon copies is 40 px wide and they
        // overlap by 8 px.
        int seekOverlap = (int) (seekW * 0.1f / 2.0f);
        int stretchOverlap = seekW / 2 - seekOverlap;

        int alpha;
        if (active) {
            alpha = mSeekActiveAlpha;
        } else {
            alpha = mSeekAlpha;
        }

        // the stretched area (from start to the seek)
        if (mPosition > 0) {
            int stretchH = mStretch.getIntrinsicHeight();

            // Centres the line vertically; with an odd intrinsic height the integer halves lose 1
            // px.
            mRect.top = H / 2 - stretchH / 2;
            mRect.bottom = H / 2 + stretchH / 2;

            if (mDirection == 2) {
                mRect.left = x + stretchOverlap;
                mRect.right = W - getPaddingRight();
            } else {
                mRect.left = getPaddingLeft();
                mRect.right = x - stretchOverlap;
            }

            mStretch.setAlpha(alpha);
            mStretch.setBounds(mRect);
            mStretch.draw(canvas);
        }

        // drawSeekIconAnimating later overrides mSeek's alpha for each copy it draws.
        mSeek.setAlpha(alpha);
        mClippedSeek.setAlpha(alpha);

        // draw the seek icon itself
        if (!drawSeekIconAnimating(canvas, x, seekOverlap, stretchOverlap)) {
            drawSeekIcon(canvas, x, seekOverlap, stretchOverlap);
        }

        // draw the text
        if (mDisplayRate != null) {
            // The text starts mTextPadding + stretchOverlap past the icon centre on the travel
            // side. Direction 2 right-aligns the text in updateDrawables, so it grows away from
            // the icon.
            if (mDirection == 2) {
                x -= mTextPadding + stretchOverlap;
            } else {
                x += mTextPadding + stretchOverlap;
            }

            Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
            // Center the text vertically
            int textY = (int) (-fontMetrics.top - (fontMetrics.bottom - fontMetrics.top) / 2.0f
                    + H / 2);

            canvas.drawText(mDisplayRate, x, textY, mTextPaint);
        }
    }

    /**
     * Draws three full-size copies of mSeek over ANIM_DURATION. The two outer copies slide up to
     * one mIconWidth, shrink to half height at one end and fade, while the centre copy shifts by
     * up to stretchOverlap - seekOverlap. State 1 and state 2 swap which outer copy fades in and
     * which fades out. Returns true while it is still running.
     */
    private boolean drawSeekIconAnimating(Canvas canvas, int x, int seekOverlap,
            int stretchOverlap) {
        if (mAnimationState == 0) {
            return false;
        }

        float progress = (SystemClock.elapsedRealtime() - mAnimationStartTime)
                / (float) ANIM_DURATION;

        // Clearing the state here lets the next frame draw the static icon.
        if (progress >= 1.0f) {
            mAnimationState = 0;
            mAnimationStartTime = -1;
            return false;
        }

        // Example: mIconWidth 80 at progress 0.25 gives a shift-in of 60 and a shift-out of 20.
        int amtToShiftInX = (int) (1.0f * mIconWidth * (1.0f - progress));
        int amtToShiftOutX = (int) (1.0f * mIconWidth * progress);

        int stretchShrinkAmt = (int) ((stretchOverlap - seekOverlap) * progress);

        // Vertical inset for each outer copy: with mIconHeight 40, the shift-in inset is 10 at
        // progress 0 (a 20 px tall icon) and 0 at progress 1. The shift-out inset runs the other
        // way.
        int amtToShiftInY = (int) ((mIconHeight - mIconHeight * (0.5f
                * progress + 0.5f)) / 2.0f);
        int amtToShiftOutY = (int) ((mIconHeight - mIconHeight * (0.5f
                * (1.0f - progress) + 0.5f)) / 2.0f);

        // Linear fade from 0 to 255 over the animation.
        int alpha = (int) (255.0f * progress);

        // draw the first outer icon, sliding in or out
        int xa = mAnimationState == 1 ? amtToShiftInX : amtToShiftOutX;
        if (mDirection == 2) {
            mRect.left = (x - seekOverlap) + xa;
            mRect.right = (x + stretchOverlap) + xa;
        } else {
            mRect.left = (x - stretchOverlap) - xa;
            mRect.right = (x + seekOverlap) - xa;
        }

        int ay = mAnimationState == 1 ? amtToShiftInY : amtToShiftOutY;
        mRect.top = getPaddingTop() + ay;
        mRect.bottom = getPaddingTop() + mIconHeight - ay;

        mSeek.setAlpha(mAnimationState == 1 ? alpha : 255 - alpha);
        mSeek.setBounds(mRect);
        mSeek.draw(canvas);

        // draw the center icon
        if (mDirection == 2 && mAnimationState == 1
                || mDirection == 1 && mAnimationState == 2) {
            mRect.left = x - seekOverlap - stretchShrinkAmt;
            mRect.right = x + stretchOverlap - stretchShrinkAmt;
        } else {
            mRect.left = x - stretchOverlap + stretchShrinkAmt;
            mRect.right = x + seekOverlap + stretchShrinkAmt;
        }
        mRect.top = getPaddingTop();
        mRect.bottom = getPaddingTop() + mIconHeight;
        mSeek.setAlpha(255);
        mSeek.setBounds(mRect);
        mSeek.draw(canvas);

        // draw the other outer icon, sliding the opposite way
        xa = mAnimationState == 1 ? amtToShiftOutX : amtToShiftInX;
        if (mDirection == 2) {
            mRect.left = (x - stretchOverlap) - xa;
            mRect.right = (x + seekOverlap) - xa;
        } else {
            mRect.left = (x - seekOverlap) + xa;
            mRect.right = (x + stretchOverlap) + xa;
        }

        ay = mAnimationState == 1 ? amtToShiftOutY : amtToShiftInY;
        mRect.top = getPaddingTop() + ay;
        mRect.bottom = getPaddingTop() + mIconHeight - ay;
        mSeek.setAlpha(mAnimationState == 1 ? 255 - alpha : alpha);
        mSeek.setBounds(mRect);
        mSeek.draw(canvas);

        // Asks for another frame so the animation advances without outside calls.
        postInvalidateOnAnimation();

        return true;
    }

    /**
     * Draws the clipped copy first so the full copy covers their overlap. Without focus, both
     * copies use the smaller height and are centred inside the active height by yOffset.
     */
    private void drawSeekIcon(Canvas canvas, int x, int seekOverlap, int stretchOverlap) {
        boolean active = isActive();
        int height = active ? mIconHeight : mInactiveIconHeight;
        int yOffset = active ? 0 : (mIconHeight - mInactiveIconHeight) / 2;

        // clipped part
        if (mDirection == 2) {
            mRect.left = x - seekOverlap;
            mRect.right = x + stretchOverlap;
        } else {
            mRect.left = x - stretchOverlap;
            mRect.right = x + seekOverlap;
        }
        mRect.top = getPaddingTop() + yOffset;
        mRect.bottom = mRect.top + height;
        mClippedSeek.setBounds(mRect);
        mClippedSeek.draw(canvas);

        // full part
        if (mDirection == 2) {
            mRect.left = x - stretchOverlap;
            mRect.right = x + seekOverlap;
        } else {
            mRect.left = x - seekOverlap;
            mRect.right = x + stretchOverlap;
        }

        mSeek.setBounds(mRect);
        mSeek.draw(canvas);
    }

    /**
     * Focus alone decides the active look.
     */
    private boolean isActive() {
        return hasFocus();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {

        // measure the width
        mIconWidth = 2 * mSeek.getIntrinsicWidth();
        mIconHeight = mSeek.getIntrinsicHeight();

        // measure the string "125.5x"
        mMaxTextWidth = mTextPaint.measureText("125.5x");
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();

        float textHeight = fontMetrics.bottom - fontMetrics.top;

        // Wanted width is four active icon widths plus horizontal padding and the text width.
        // Height is the larger of the icon plus vertical padding and the text height.
        int w = (int) (mIconWidth * 4 + getPaddingLeft() + getPaddingRight() + mMaxTextWidth);
        int h = (int) Math.max(mIconHeight + getPaddingTop() + getPaddingBottom(), textHeight);

        int wMode = MeasureSpec.getMode(wSpec);
        int hMode = MeasureSpec.getMode(hSpec);

        int wSize = MeasureSpec.getSize(wSpec);
        int hSize = MeasureSpec.getSize(hSpec);
        int measuredW;
        int measuredH;

        // Standard MeasureSpec resolution: exact sizes win, AT_MOST caps the wanted size, and
        // UNSPECIFIED takes it as is.
        switch (wMode) {
            case MeasureSpec.AT_MOST:
                measuredW = Math.min(w, wSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                measuredW = w;
                break;
            case MeasureSpec.EXACTLY:
                measuredW = wSize;
                break;
            default:
                measuredW = w;
        }
        switch (hMode) {
            case MeasureSpec.AT_MOST:
                measuredH = Math.min(h, hSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                measuredH = h;
                break;
            case MeasureSpec.EXACTLY:
                measuredH = hSize;
                break;
            default:
                measuredH = h;
        }

        // Scales the icon so its height equals the whole measured height, padding included.
        // Example: intrinsic height 40 and measured 60 give factor 1.5.
        if (mIconHeight != measuredH) {
            float scaleFactor = measuredH / (float) mIconHeight;
            mIconHeight = (int) (mIconHeight * scaleFactor);
            mIconWidth = (int) (mIconWidth * scaleFactor);
        }

        // Derived after scaling, so the unfocused sizes follow each measure.
        mInactiveIconHeight = (int) (mIconHeight * mInactiveScale);
        mInactiveIconWidth = (int) (mIconWidth * mInactiveScale);

        setMeasuredDimension(measuredW, measuredH);
    }

    /**
     * Sets forward direction, an unfocused alpha of 102 and a focused alpha of 255, then builds
     * the drawables so they exist before any attributes apply.
     */
    protected void initDefaults() {
        mTextSize = mRes.getDimension(R.dimen.playback_rate_text_size);
        mTextColor = mRes.getColor(R.color.text_primary_color_half_alpha);
        mTextPadding = (int) (mRes.getDimension(R.dimen.playback_rate_text_padding));

        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setAntiAlias(true);

        mSeekRes = R.drawable.ic_playback_scrub_fwd;
        mStretchRes = R.drawable.ic_playback_scrubber_line;
        mSeekAlpha = 102;
        mSeekActiveAlpha = 255;
        mDirection = 1;
        mInactiveScale = 0.73f;

        updateDrawables();
    }

    protected void initFromAttributes(Context context, AttributeSet attrs) {
        context.getResources();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SeekButton);
        boolean updateDrawables = false;

        mSeekAlpha = ta.getInt(R.styleable.SeekButton_seekAlpha, 102);
        mSeekActiveAlpha = ta.getInt(R.styleable.SeekButton_seekActiveAlpha, 255);
        mDirection = ta.getInt(R.styleable.SeekButton_seekDirection, 1);
        // Direction changes the clip gravity and text alignment, so any non-forward value forces a
        // rebuild.
        updateDrawables = mDirection != 1;

        if (ta.hasValue(R.styleable.SeekButton_seekIcon)) {
            mSeekRes = ta.getResourceId(R.styleable.SeekButton_seekIcon,
                    R.drawable.ic_playback_scrub_fwd);
            updateDrawables = true;
        }

        if (ta.hasValue(R.styleable.SeekButton_seekStretchIcon)) {
            mStretchRes = ta.getResourceId(R.styleable.SeekButton_seekStretchIcon,
                    R.drawable.ic_playback_scrubber_line);
            updateDrawables = true;
        }

        if (ta.hasValue(R.styleable.SeekButton_seekTextColor)) {
            mTextColor = ta.getColor(R.styleable.SeekButton_seekTextColor, mTextColor);
            mTextPaint.setColor(mTextColor);
        }

        if (ta.hasValue(R.styleable.SeekButton_seekTextSize)) {
            mTextSize = ta.getDimension(R.styleable.SeekButton_seekTextSize, mTextSize);
            mTextPaint.setTextSize(mTextSize);
        }

        if (ta.hasValue(R.styleable.SeekButton_inactiveScale)) {
            mInactiveScale = ta.getFloat(R.styleable.SeekButton_inactiveScale, mInactiveScale);
            updateDrawables = true;
            // Icon sizes are still zero during construction, so these stay 0 until onMeasure
            // recomputes them.
            mInactiveIconHeight = (int) (mIconHeight * mInactiveScale);
            mInactiveIconWidth = (int) (mIconWidth * mInactiveScale);
        }

        if (updateDrawables) {
            updateDrawables();
        }
    }

    /**
     * Text alignment and clip gravity both follow the start side: left for forward, right for
     * backward.
     */
    protected void updateDrawables() {

        mTextPaint.setTextAlign(
                mDirection == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT);

        mSeek = mRes.getDrawable(mSeekRes);
        mClippedSeek = new ClipDrawable(mSeek,
                mDirection == 1 ? Gravity.LEFT : Gravity.RIGHT,
                ClipDrawable.HORIZONTAL);
        // Lets the clipped copy's state change without touching other users of the same drawable
        // state.
        mClippedSeek.mutate();

        // Loads a second instance so bounds and alpha set on mSeek do not move or fade the
        // drawable inside mClippedSeek.
        mSeek = mRes.getDrawable(mSeekRes);
        // A level of 8000 out of 10000 keeps 80% of the width visible, anchored on the start side.
        mClippedSeek.setLevel(8000);

        mStretch = mRes.getDrawable(mStretchRes);
    }
}
