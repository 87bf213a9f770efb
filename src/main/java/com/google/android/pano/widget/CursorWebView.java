/*
 * Turns a WebView into a cursor-driven page for a touch pad or D-pad, where a drawn circle stands
 * in for the finger and edge proximity scrolls the page. Generic motion events and key events go
 * to a TouchNavSpaceTracker, which keeps the cursor's pixel position and reports back through
 * SpaceListener. Those callbacks produce hover and touch events for the page. A per-frame runnable
 * turns a position near an edge into scroll velocity. Between onResume and onPause a broadcast
 * receiver can retune margins, speeds, pad size and cursor look, and mActive gates cursor drawing
 * and input capture.
 */
package com.google.android.pano.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.android.pano.R;
import com.google.android.pano.util.TouchNavSpaceTracker;
import com.google.android.pano.util.TouchNavSpaceTracker.PhysicalMotionEvent;

/**
 * The cursor lives in a tracked space larger than the view by (mDrawMargin - mTouchSize) on each
 * side, and positions are shifted back by that offset when drawn or sent to the page.
 */
public class CursorWebView extends WebView {
    /**
     * Size of the tracker's pixel space, recomputed in onSizeChanged; the scroll runnable measures
     * edge distances against these, not the view size.
     */
    private float mTrackedWidth;
    private float mTrackedHeight;

    /**
     * Holds the cursor position, reads its current pixel position for drawing, scrolling and
     * synthesized events, and accepts size, density and position updates from this view.
     */
    private TouchNavSpaceTracker mSpaceTracker;

    // Margin from border where scrolling starts
    private int mMargin;

    // Margin from border to pretend the cursor is, from the view's perspective
    private int mDrawMargin;

    // Distance from border at which scrolling reaches full velocity
    private int mAccelerateMargin;

    // Pixels to move when cursor touches border
    private float mBounceRate;

    // Color to indicate the cursor is in touch adjustment mode
    private int mTouchColor;

    // Color to indicate the cursor is not in touch adjustment mode
    private int mNoTouchColor;

    // Cursor indicator size
    private int mTouchSize;

    /**
     * One instance serves as both the touch listener and the key listener passed to the tracker.
     */
    private SpaceListener mSeti = new SpaceListener();

    /**
     * Screen area of the last drawn cursor, set in onDraw so onMove can repaint only that region.
     */
    private Rect mInvalidateArea = new Rect();
    /**
     * Reused by onDraw so each frame avoids allocating a Rect.
     */
    private Rect mRect = new Rect();
    private Paint mTouchPaint = new Paint();

    /**
     * The synthesized ACTION_DOWN kept from a D-pad center press until the matching key up
     * recycles it.
     */
    private MotionEvent mDownEvent;

    // Physical size of the pad in millimeters
    private float mWidthMm = 50f;
    private float mHeightMm = 50f;

    // mScrollMin is minimum scroll speed (when the cursor crosses the scroll margin it will start
    // scrolling at mScrollMin).  mScrollMax is the maximum speed (when the cursor reaches the
    // accelerate margin it will scroll at mScrollMax).
    private int mScrollMin = 3;
    private int mScrollMax = 48;
    /**
     * Upper bound reached after scrolling has stayed at full speed for mScrollAccelDuration
     * milliseconds.
     */
    private int mScrollAccelMax = 512;
    /**
     * Milliseconds over which velocity ramps from mScrollMax to mScrollAccelMax.
     */
    private float mScrollAccelDuration = 10000f;

    /**
     * True only between onResume and onPause; gates drawing and capture of generic motion.
     */
    private boolean mActive = false;
    /**
     * True while the pad reports a finger down or moving; picks the cursor color and stops the
     * bounce-back in the scroll runnable.
     */
    private boolean mFingerDown = false;
    /**
     * Guards against posting a second copy of mScrollRunnable while one is already rescheduling
     * itself.
     */
    private boolean mScrolling = false;

    private Runnable mScrollRunnable = new Runnable() {
        // Time when that axis first hit full speed; 0 means no acceleration timer is running.
        private long mScrollStartX = 0;
        private long mScrollStartY = 0;

        @Override
        public void run() {
            PointF pos = mSpaceTracker.getCurrentPixelPosition();

            float xVel = getScrollVelocity(pos.x, mTrackedWidth);
            float yVel = getScrollVelocity(pos.y, mTrackedHeight);

            // With no velocity on either axis the runnable stops rescheduling and clears
            // mScrolling, so the next generic motion event posts it again.
            if (xVel == 0f && yVel == 0f) {
                mScrolling = false;
                mScrollStartX = 0;
                mScrollStartY = 0;
                return;
            }

            long now = SystemClock.elapsedRealtime();

            // Acceleration only applies once getScrollVelocity has clamped to full speed. The
            // first such frame starts the timer and later frames add the ramp. Dropping below full
            // speed resets the timer.
            if (xVel == mScrollMax || xVel == -mScrollMax) {
                if (mScrollStartX == 0) {
                    mScrollStartX = now;
                } else {
                    xVel = addAcceleration(xVel, now, mScrollStartX);
                }
            } else {
                mScrollStartX = 0;
            }
            if (yVel == mScrollMax || yVel == -mScrollMax) {
                if (mScrollStartY == 0) {
                    mScrollStartY = now;
                } else {
                    yVel = addAcceleration(yVel, now, mScrollStartY);
                }
            } else {
                mScrollStartY = 0;
            }

            // With the finger lifted, the cursor is nudged back toward the centre by mBounceRate
            // per frame, so it leaves the margin and scrolling ends on its own.
            if (!mFingerDown) {
                float x = pos.x;
                float y = pos.y;
                if (xVel != 0) {
                    x += xVel > 0 ? -mBounceRate : +mBounceRate;
                }
                if (yVel != 0 && !mFingerDown) {
                    y += yVel > 0 ? -mBounceRate : +mBounceRate;
                }
                mSpaceTracker.setPixelPosition(x, y);
            }

            // Reposting here keeps the loop running every animation frame until the zero-velocity
            // check above ends it.
            postOnAnimation(this);

            // don't scroll outside our bounds
            int scrollX = getScrollX() + (int) xVel;
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX > getWidth()) {
                scrollX = getWidth();
            }
            int scrollY = getScrollY() + (int) yVel;
            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY > getContentHeight() * getScaleY()) {
                scrollY = (int) (getContentHeight() * getScaleY());
            }
            // The scroll target is clamped at 0 and at the width, and at content height times
            // vertical scale.
            scrollTo(scrollX, scrollY);
            postInvalidate();
        }

        // Ramps the extra speed linearly with time at full speed and keeps the sign. With the
        // defaults, 5000 ms gives ratio 0.5 and adds (512 - 48) * 0.5 = 232, so 48 becomes 280.
        // From 10000 ms on it is capped at 512.
        private float addAcceleration(float velocity, long now, long startTime) {
            float ratio = (float) (now - startTime) / mScrollAccelDuration;
            if (ratio > 1f) {
                ratio = 1f;
            }
            float acceleration = (float) (mScrollAccelMax - mScrollMax) * ratio;
            if (velocity > 0) {
                velocity += acceleration;
            } else {
                velocity -= acceleration;
            }
            return velocity;
        }
    };

    /**
     * Registered in onResume and removed in onPause, so the receiver is only live while the view
     * is active.
     */
    private void registerIntentListeners(Context context) {
        IntentFilter filter = new IntentFilter("scroll");
        filter.addAction("size");
        filter.addAction("cursor");
        // Only senders that may change secure settings (the system and the shell) tune the view.
        context.registerReceiver(mReceiver, filter,
                android.Manifest.permission.WRITE_SECURE_SETTINGS, null);
    }

    private void unregisterIntentListeners(Context context) {
        context.unregisterReceiver(mReceiver);
    }

    /**
     * Each extra defaults to the current value, so a broadcast changes only the settings it
     * carries.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("scroll")) {
                // The duration travels as an int extra and is widened back into the float field.
                mScrollAccelDuration = intent.getIntExtra("accel", (int) mScrollAccelDuration);
                mScrollMin = intent.getIntExtra("min", mScrollMin);
                mScrollMax = intent.getIntExtra("max", mScrollMax);
                mScrollAccelMax = intent.getIntExtra("aMax", mScrollAccelMax);
                Log.d("CursorWebView", "duration " + mScrollAccelDuration + " min " + mScrollMin
                            + " max " + mScrollMax + " accelerated max " + mScrollAccelMax);
            } else if (action.equals("size")) {
                mWidthMm = intent.getFloatExtra("w", mWidthMm);
                mHeightMm = intent.getFloatExtra("h", mHeightMm);
                // The tracker gets the new physical pad size right away, so later movement maps
                // through it.
                mSpaceTracker.setPhysicalSize(mWidthMm, mHeightMm);
                mMargin = intent.getIntExtra("margin", mMargin);
                int newDrawMargin = intent.getIntExtra("drawMargin", mDrawMargin);
                // A new draw margin changes the tracked space, so onSizeChanged is rerun with the
                // current size to resize the tracker.
                if (newDrawMargin != mDrawMargin) {
                    mDrawMargin = newDrawMargin;
                    onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
                }
                Log.d("CursorWebView", "width " + mWidthMm + " height " + mHeightMm + " margin " +
                        mMargin + " draw margin " + mDrawMargin);
            } else if (action.equals("cursor")) {
                mTouchSize = intent.getIntExtra("radius", mTouchSize);
                mTouchColor = intent.getIntExtra("color", mTouchColor);
                mNoTouchColor = intent.getIntExtra("color2", mNoTouchColor);
                Log.d("CursorWebView", "radius " + mTouchSize + " color " + mTouchColor +
                        " color2 " + mNoTouchColor);
            }
        }
    };

    public CursorWebView(Context context) {
        this(context, null);
    }

    public CursorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // The tracker must exist before setPhysicalSize and setPhysicalDensity below, which
        // forward to it.
        mSpaceTracker = new TouchNavSpaceTracker(mSeti, mSeti);
        mSpaceTracker.setPhysicalSize(mWidthMm, mHeightMm);

        Resources res = context.getResources();
        mMargin = (int) res.getDimension(R.dimen.cursor_web_view_scroll_margin);
        mDrawMargin = (int) res.getDimension(R.dimen.cursor_web_view_draw_margin);
        mAccelerateMargin = (int) res.getDimension(R.dimen.cursor_web_view_accel_padding);
        mBounceRate = res.getDimension(R.dimen.cursor_web_view_bounce_rate);
        mTouchColor = res.getColor(R.color.touch_indicator_active);
        mNoTouchColor = res.getColor(R.color.touch_indicator_inactive);
        mTouchSize = (int) res.getDimension(R.dimen.cursor_touch_size);

        mTouchPaint.setStyle(Paint.Style.FILL);
        setPhysicalDensity(res.getDimension(R.dimen.pixels_per_mm));
    }

    /**
     * Set the pixel density of the pad in pixels per millimeter.
     *
     * @param pixelsPerMm pixels per millimeter of the pad
     */
    public void setPhysicalDensity(float pixelsPerMm) {
        mSpaceTracker.setPhysicalDensity(pixelsPerMm);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Input capture starts only after the receiver is registered, so tuning broadcasts apply
        // from the first frame.
        registerIntentListeners(getContext());
        mActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterIntentListeners(getContext());
        mActive = false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // While active, every generic motion event is consumed and moves the cursor. The scroll
        // loop starts only if it isn't already running.
        if (mActive) {
            mSpaceTracker.onGenericMotionEvent(event);
            if (!mScrolling) {
                mScrolling = true;
                postOnAnimation(mScrollRunnable);
            }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key ups and downs go to the tracker first, which was built with SpaceListener as its key
        // listener; only keys it declines reach the WebView.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (mSpaceTracker.onKeyUp(event.getKeyCode(), event)) {
                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mSpaceTracker.onKeyDown(event.getKeyCode(), event)) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, w = 1920, mDrawMargin = 40 and mTouchSize = 10 give a tracked width of 1920
        // + 30 * 2 = 1980.
        mTrackedWidth = w + (mDrawMargin - mTouchSize) * 2;
        mTrackedHeight = h + (mDrawMargin - mTouchSize) * 2;
        mSpaceTracker.setPixelSize(mTrackedWidth, mTrackedHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect rect = mRect;
        canvas.getClipBounds(rect);
        // The clip is grown by mDrawMargin on each side so the circle can be drawn near the edges
        // of the tracked space.
        rect.inset(-mDrawMargin, -mDrawMargin); // account for offset
        canvas.clipRect(mRect);

        if (mActive) {
            PointF pos = mSpaceTracker.getCurrentPixelPosition();
            // The circle centre is the clip origin shifted by -mDrawMargin + pos + mTouchSize, the
            // same offset getViewPositionFromTracker applies to synthesized events.
            rect.left += (int) pos.x + mTouchSize;
            rect.top += (int) pos.y + mTouchSize;

            mTouchPaint.setColor(mFingerDown ? mTouchColor : mNoTouchColor);

            canvas.drawCircle(rect.left, rect.top, mTouchSize, mTouchPaint);

            // The circle's bounding box is kept so the next onMove invalidates only where the
            // cursor was.
            mInvalidateArea.set(
                    rect.left - mTouchSize,
                    rect.top - mTouchSize,
                    rect.left + mTouchSize,
                    rect.top + mTouchSize);
        }
    }

    /**
     * Returns 0 inside the margins. Past a margin it starts at ±mScrollMin and grows with the
     * distance crossed. If mMargin exceeds mAccelerateMargin, full speed is reached at the
     * accelerate margin.
     */
    private float getScrollVelocity(float x, float dimension) {
        float value = 0f;
        float dist;
        if (x < mMargin) {
            dist = x - mMargin;
            value = -mScrollMin;
        } else if (x > dimension - mMargin) {
            dist = x - (dimension - mMargin);
            value = mScrollMin;
        } else {
            return 0f;
        }

        // compute percent of a scroller's max speed applied to this scroller based on the distance
        // the scroller has crossed the scroller region (between scroll margin and accelerate margin)
        float percent = dist / (mMargin - mAccelerateMargin);
        // Example: mMargin 40, mAccelerateMargin 10 and x = 25 give dist -15 and percent -0.5, so
        // value = -3 + 45 * -0.5 = -25.5. Past the accelerate margin the value clamps to
        // ±mScrollMax.
        value += (float) (mScrollMax - mScrollMin) * percent;

        // clamp value
        if (value < -mScrollMax) {
            value = -mScrollMax;
        } else if (value > mScrollMax) {
            value = mScrollMax;
        }

        return value;
    }

    /**
     * Converts tracker callbacks into view state and into hover or touch events for the page. Only
     * DPAD_CENTER produces touches.
     */
    private class SpaceListener
            implements TouchNavSpaceTracker.TouchEventListener,
            TouchNavSpaceTracker.KeyEventListener {
        @Override
        public boolean onMove(PhysicalMotionEvent prev, PhysicalMotionEvent current,
                float dx, float dy) {
            mFingerDown = true;
            // Repaints the old cursor region so the previous circle is erased.
            postInvalidate(
                    mInvalidateArea.left,
                    mInvalidateArea.top,
                    mInvalidateArea.right,
                    mInvalidateArea.bottom);
            // send a hover event because we're not actually touching
            PointF pos = getViewPositionFromTracker();
            // A hover move at the cursor's view position lets the page react to pointing without a
            // press. The tracker event's time serves as both down and event time.
            MotionEvent ev = MotionEvent.obtain(current.getTime(), current.getTime(),
                    MotionEvent.ACTION_HOVER_MOVE, pos.x, pos.y, 1, 0.5f, 0, 0.5f, 0.5f,
                    current.getDeviceId(), 0);
            onHoverEvent(ev);
            return true;
        }

        @Override
        public boolean onDown(PhysicalMotionEvent rawEvent) {
            // Setting this switches the cursor to the touch color and pauses the edge bounce.
            mFingerDown = true;
            return true;
        }

        @Override
        public boolean onUp(PhysicalMotionEvent rawEvent, float velocityX, float velocityY) {
            mFingerDown = false;
            return true;
        }

        @Override
        public boolean onFlick(TouchNavSpaceTracker.PhysicalMotionEvent e1,
                TouchNavSpaceTracker.PhysicalMotionEvent e2, int x, int y) {
            // Flicks and flings are declined and not used for scrolling.
            return false;
        }

        @Override
        public boolean onFling(TouchNavSpaceTracker.PhysicalMotionEvent e1,
                TouchNavSpaceTracker.PhysicalMotionEvent e2,
                float speedX,
                float speedY) {
            return false;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean handled = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    PointF pos = getViewPositionFromTracker();
                    // A repeated down without an up would otherwise leave the earlier event
                    // unrecycled.
                    if (mDownEvent != null) {
                        mDownEvent.recycle();
                        mDownEvent = null;
                    }
                    mDownEvent = MotionEvent.obtain(
                            event.getDownTime(),
                            event.getEventTime(),
                            MotionEvent.ACTION_DOWN,
                            pos.x,
                            pos.y,
                            1, 0.5f, 0, 0.5f, 0.5f,
                            event.getDeviceId(),
                            0);
                    // The press is delivered at the cursor position through WebView's own
                    // onTouchEvent.
                    sendOnTouchEvent(mDownEvent);
                    handled = true;
                    break;
            }
            return handled;
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean handled = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    PointF pos = getViewPositionFromTracker();
                    // The up is placed where the cursor is now, not where the down was, so moving
                    // between press and release acts as a drag.
                    MotionEvent upEv = MotionEvent.obtain(
                            event.getDownTime(),
                            event.getEventTime(),
                            MotionEvent.ACTION_UP,
                            pos.x,
                            pos.y,
                            1, 0.5f, 0, 0.5f, 0.5f,
                            event.getDeviceId(),
                            0);
                    sendOnTouchEvent(upEv);
                    // Both events are recycled after delivery, and mDownEvent is cleared so the
                    // next press starts clean.
                    if (mDownEvent != null) {
                        mDownEvent.recycle();
                        mDownEvent = null;
                    }
                    upEv.recycle();
                    handled = true;
                    break;
            }
            return handled;
        }
    }

    /**
     * Maps the tracker position into view coordinates by removing the extra tracked border and
     * adding the cursor radius.
     */
    private PointF getViewPositionFromTracker() {
        PointF pos = mSpaceTracker.getCurrentPixelPosition();
        int[] location = new int[2];
        getLocationOnScreen(location);
        pos.x += -mDrawMargin + mTouchSize;
        pos.y += -mDrawMargin + mTouchSize;
        return pos;
    }

    /**
     * Calls WebView's onTouchEvent directly, skipping dispatch through this view's touch handling.
     */
    private void sendOnTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
    }
}
