package com.google.android.pano.util;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Follows a finger on a touch pad as a cursor in a space of pixels. The pad reports positions in
 * its own units, which its density turns into millimetres; its physical size spans the pixel size.
 * Moves are relative, so the cursor goes on from where it was when the finger lands again. Keys go
 * straight to the key listener.
 */
public class TouchNavSpaceTracker {

    /** A pad event in millimetres. */
    public static class PhysicalMotionEvent {
        private final long mTime;
        private final int mDeviceId;
        final float mX, mY;

        PhysicalMotionEvent(long time, int deviceId, float xMm, float yMm) {
            mTime = time;
            mDeviceId = deviceId;
            mX = xMm;
            mY = yMm;
        }

        public long getTime() {
            return mTime;
        }

        public int getDeviceId() {
            return mDeviceId;
        }
    }

    public interface TouchEventListener {
        /** dx and dy are the cursor's move in pixels. */
        boolean onMove(PhysicalMotionEvent prev, PhysicalMotionEvent current, float dx, float dy);

        boolean onDown(PhysicalMotionEvent event);

        /** The velocities, in mm per second, are those of the last move. */
        boolean onUp(PhysicalMotionEvent event, float velocityX, float velocityY);

        boolean onFlick(PhysicalMotionEvent e1, PhysicalMotionEvent e2, int x, int y);

        boolean onFling(PhysicalMotionEvent e1, PhysicalMotionEvent e2, float speedX, float speedY);
    }

    public interface KeyEventListener {
        boolean onKeyDown(int keyCode, KeyEvent event);

        boolean onKeyLongPress(int keyCode, KeyEvent event);

        boolean onKeyUp(int keyCode, KeyEvent event);
    }

    private final TouchEventListener mTouchListener;
    private final KeyEventListener mKeyListener;
    private float mWidthMm = 1, mHeightMm = 1, mUnitsPerMm = 1;
    private float mPixelWidth, mPixelHeight;
    private final PointF mPosition = new PointF();
    private final PointF mVelocity = new PointF();
    private PhysicalMotionEvent mLast;

    public TouchNavSpaceTracker(TouchEventListener touchListener, KeyEventListener keyListener) {
        mTouchListener = touchListener;
        mKeyListener = keyListener;
    }

    public void setPhysicalSize(float widthMm, float heightMm) {
        mWidthMm = widthMm;
        mHeightMm = heightMm;
    }

    public void setPhysicalDensity(float unitsPerMm) {
        mUnitsPerMm = unitsPerMm;
    }

    public void setPixelSize(float width, float height) {
        mPixelWidth = width;
        mPixelHeight = height;
        setPixelPosition(mPosition.x, mPosition.y);
    }

    public void setPixelPosition(float x, float y) {
        mPosition.set(Math.max(0, Math.min(x, mPixelWidth)), Math.max(0, Math.min(y, mPixelHeight)));
    }

    /** A copy of the cursor's position. */
    public PointF getCurrentPixelPosition() {
        return new PointF(mPosition.x, mPosition.y);
    }

    public boolean onGenericMotionEvent(MotionEvent ev) {
        PhysicalMotionEvent current = new PhysicalMotionEvent(ev.getEventTime(), ev.getDeviceId(),
                ev.getX() / mUnitsPerMm, ev.getY() / mUnitsPerMm);
        PhysicalMotionEvent prev = mLast;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast = current;
                mVelocity.set(0, 0);
                return mTouchListener.onDown(current);
            case MotionEvent.ACTION_MOVE:
                mLast = current;
                if (prev == null) return false;
                long ms = Math.max(1, current.mTime - prev.mTime);
                mVelocity.set((current.mX - prev.mX) * 1000 / ms, (current.mY - prev.mY) * 1000 / ms);
                PointF from = getCurrentPixelPosition();
                setPixelPosition(from.x + (current.mX - prev.mX) * mPixelWidth / mWidthMm,
                        from.y + (current.mY - prev.mY) * mPixelHeight / mHeightMm);
                return mTouchListener.onMove(prev, current, mPosition.x - from.x, mPosition.y - from.y);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLast = null;
                return mTouchListener.onUp(current, mVelocity.x, mVelocity.y);
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return event.isLongPress() ? mKeyListener.onKeyLongPress(keyCode, event)
                : mKeyListener.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mKeyListener.onKeyUp(keyCode, event);
    }
}
