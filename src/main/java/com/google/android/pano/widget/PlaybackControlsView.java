/*
 * Builds a media transport bar from an inflated layout with previous, play/pause, next, rewind and
 * fast-forward buttons, a seek bar, and position and duration labels. Capability bit flags, set
 * from XML attributes or setCapabilities, decide which buttons show, and updateViews applies them
 * on the handler. Joystick axis motion and left/right key presses become a signed seek speed in
 * -1..1. onSeek filters small changes, reports when seeking starts and ends, and passes direction
 * and speed to listeners that implement the nested Listener, while setSeekPosition moves focus and
 * the seek button graphics to match. In play state 3 the position label is extrapolated from the
 * last known position and refreshed by a runnable that reschedules itself; layout requests are
 * suppressed while the text changes and the label is measured by hand.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.pano.R;

import java.util.ArrayList;

public class PlaybackControlsView extends AbsControlsView implements View.OnClickListener {

    /**
     * Magnitude a seek value must exceed before setSeekPosition moves focus onto the rewind or
     * fast-forward button; the button graphic already responds past 0.08, so a value of 0.1 moves
     * the image without taking focus.
     */
    private static final float SEEK_BTN_DEAD_ZONE = 0.15f;

    /**
     * Seek state for one input source: value is the signed speed last applied, from -1 for full
     * rewind to 1 for full fast-forward, and seeking records whether that source has an active
     * seek that a cancel must stop.
     */
    protected class SeekTracker {
        public boolean seeking = false;
        public float value = 0f;
    }

    /**
     * Shared by every StateScaledDrawable icon this class creates, in both initDefaults and
     * initFromAttributes.
     */
    private static final StateScaledDrawable.StateProperties[] ICON_STATE_PROPS;

    static {
        // These are the icon states we want for our button images used in this class:
        // state focused = big, opaque icon
        ICON_STATE_PROPS = new StateScaledDrawable.StateProperties[2];
        ICON_STATE_PROPS[0] = new StateScaledDrawable.StateProperties();
        ICON_STATE_PROPS[0].alpha = 255;
        ICON_STATE_PROPS[0].scale = 1f;
        // clone() gives each entry its own copy of the inherited View state arrays, so nothing
        // written through these entries changes the shared constants.
        ICON_STATE_PROPS[0].state = ENABLED_FOCUSED_STATE_SET.clone();
        // any other state = smaller, more transparent icon
        ICON_STATE_PROPS[1] = new StateScaledDrawable.StateProperties();
        ICON_STATE_PROPS[1].alpha = 100;
        ICON_STATE_PROPS[1].scale = 0.73f;
        ICON_STATE_PROPS[1].state = EMPTY_STATE_SET.clone();
    }

    /**
     * Seek callbacks reach only those listeners registered on the base view that also implement
     * this interface; direction is the sign of the seek and speed its magnitude.
     */
    public static interface Listener extends AbsControlsView.Listener {
        void onSeek(int direction, float speed);
    }

    protected Resources mRes;

    /**
     * Bit flags read by updateViews: 0x1 previous, 0x2 rewind, 0x40 fast-forward, 0x80 next.
     */
    protected int mCapabilities;
    protected int mPrevBehavior;

    protected StateScaledDrawable mPrevDrawable;
    protected StateScaledDrawable mNextDrawable;
    protected StateScaledDrawable mPlayDrawable;
    protected StateScaledDrawable mPauseDrawable;
    protected StateScaledDrawable mRetryDrawable;

    protected ImageButton mPrevView;
    protected ImageButton mNextView;
    protected ImageButton mPlayView;
    protected SeekButton mRwView;
    protected SeekButton mFfwView;

    protected SeekBar mSeekBar;
    protected TextView mPositionView;
    protected TextView mDurationView;

    protected Drawable mProgressDrawable;
    protected Drawable mIndeterminateDrawable;
    protected Drawable mThumbDrawable;

    protected boolean mViewsReady;

    /**
     * Selects the play/pause image; 3 is the only state in which updatePosition extrapolates the
     * position and schedules refreshes.
     */
    protected int mPlaystate = 0;
    /**
     * Signed seek value last sent to listeners; onSeek compares against it to drop tiny changes
     * and to detect when seeking starts or stops.
     */
    protected float mOldSeekValue = 0f;

    // for updating position
    protected int mUpdatePeriod = 1000;
    /**
     * elapsedRealtime timestamp of the last known position; 0 disables both extrapolation and
     * refresh scheduling.
     */
    protected long mPositionUpdateTime = 0;
    /**
     * Position and duration in milliseconds. -1 means unknown and hides the matching label, and
     * the seek bar is hidden if either one is unknown.
     */
    protected int mPosition = -1;
    protected int mDuration = -1;
    protected int mPrevSeconds = -1; // last position in seconds we displayed, used for change detection

    /**
     * One tracker per input source; onSeek also rewrites the keyboard tracker, so key presses
     * continue from the quantized speed of whatever seek was last sent.
     */
    protected SeekTracker mJoystickTracker = new SeekTracker();
    protected SeekTracker mPadTracker = new SeekTracker();
    protected SeekTracker mKeyboardTracker = new SeekTracker();

    protected Handler mHandler = new Handler();

    /**
     * Set when a key DOWN changed or stopped a seek, so that dispatchKeyEvent also consumes the
     * matching UP; other handled DOWN paths clear it.
     */
    protected boolean mHandledDown = false;
    /**
     * True while setSeekPosition has moved focus to a seek button; it steers focusDefaultView and
     * lets key presses keep seeking while play/pause lacks focus.
     */
    protected boolean mSeekHasFocus = false;
    protected boolean mResumed = false;
    /**
     * While true, requestLayout is swallowed so that position text changes don't trigger a layout
     * pass over the whole view.
     */
    protected boolean mUpdatingPositionText = false;
    
    /**
     * Last value passed to setSeekPosition; focusDefaultView uses its sign to pick which seek
     * button to focus.
     */
    private float mSeekButtonPosition;
    protected boolean mSupportsRw;
    private boolean mSupportsPrev;
    protected boolean mSupportsFfw;
    private boolean mSupportsNext;

    /**
     * setupViews must run before initFromAttributes, because the attribute code configures the
     * seek buttons that were just inflated.
     */
    public PlaybackControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
        if (attrs != null) initFromAttributes(context, attrs);
    }

    public PlaybackControlsView(Context context) {
        this(context, null);
    }

    public void setCapabilities(int flags) {
        mCapabilities = flags;
        // Flags are applied by updateViews on the handler rather than inline, so the change
        // appears on a later pass of the message loop.
        mHandler.post(mUpdateViewsRunnable);
    }

    /**
     * p is a signed seek value in -1..1. Focus moves to the button for the seek direction only
     * past the 0.15 dead zone and only if that direction is supported; when p falls back inside
     * it, both seek buttons become unfocusable and focus returns to play/pause.
     */
    public void setSeekPosition(float p) {
        // for ffw and rw make progress icons visible
        // ffw = +, rw = -, so switch the focus accordingly!
        if (p > SEEK_BTN_DEAD_ZONE && mSupportsFfw) {
            mFfwView.setFocusable(true);
            mFfwView.requestFocus();
            mSeekHasFocus = true;
        } else if (p < -SEEK_BTN_DEAD_ZONE && mSupportsRw) {
            mRwView.setFocusable(true);
            mRwView.requestFocus();
            mSeekHasFocus = true;
        } else if (mSeekHasFocus) { // not seeking AND focus not yet changed to play/pause
            mFfwView.setFocusable(false);
            mRwView.setFocusable(false);
            mPlayView.requestFocus();
            mSeekHasFocus = false;
        }
        // update seek (actually r/w or f/f) button position
        mSeekButtonPosition = p;
        // The graphic dead zone is narrower than the focus one: p = 0.1 puts no focus on
        // fast-forward but draws that button at 0.1. Rewind receives the magnitude, so p = -0.5
        // becomes updatePosition(0.5).
        if (Math.abs(mSeekButtonPosition) < 0.08f) {   // no seek
            mFfwView.updatePosition(0.0f);
            mRwView.updatePosition(0.0f);
        } else if (mSeekButtonPosition > 0) { // ffw
            mFfwView.updatePosition(mSeekButtonPosition);
            mRwView.updatePosition(0.0f);
        } else { // rw
            mFfwView.updatePosition(0.0f);
            mRwView.updatePosition(-mSeekButtonPosition);
        }
    }

    @Override
    public void onClick(View v) {
        sendOnClick(v.getId());
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Joystick-class events go to handleJoystickEvent only when rewind or fast-forward is
        // supported; events it doesn't handle fall through to the default handling.
        if (handlesHorizontalGestures() && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && handleJoystickEvent(event)) {
            return true;
        }

        return super.onGenericMotionEvent(event);
    }

    public boolean handlesHorizontalGestures() {
        // True when either rewind or fast-forward is supported.
        return mSupportsRw ? true : mSupportsFfw;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Left/right presses change the keyboard seek in steps of 0.2; starting from 0, three
        // right presses give 0.2, 0.4 and 0.6, and each reaches onSeek with direction 1.
        float add = 0;
        // events from this source get the default handling
        if ((event.getSource() & InputDevice.SOURCE_TOUCH_NAVIGATION)
                == InputDevice.SOURCE_TOUCH_NAVIGATION) {
            return super.dispatchKeyEvent(event);
        }

        // UP. only permit cancellations for UP events if we achieved handling a
        // prior down event
        if (event.getAction() == KeyEvent.ACTION_UP && mHandledDown) {
            mHandledDown = false;
            return true;
        }
        // DOWN. either "left" press or continued keydown
        // initial keydown, either newly got focus on play/pause or keydown with focus on pause/play
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (mPlayView.hasFocus() || mSeekHasFocus) &&
                handlesHorizontalGestures())
        {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                add = -0.2f;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                add = 0.2f;
            }
            // else: add = 0

            if (add != 0.0f) {
                mKeyboardTracker.value += add;

                // seeking in an unsupported direction: stop seeking
                if (mKeyboardTracker.value < 0 && !mSupportsRw) {
                    boolean rv = mKeyboardTracker.seeking;
                    onSeek(0, 0.0f);
                    setSeekPosition(0.0f);
                    mHandledDown = rv;
                    return rv;
                } else if (mKeyboardTracker.value > 0 && !mSupportsFfw) {
                    boolean rv = mKeyboardTracker.seeking;
                    onSeek(0, 0.0f);
                    setSeekPosition(0.0f);
                    mHandledDown = rv;
                    return rv;
                }
                // Clamp to full speed; at 0.2 per press, five presses in one direction reach the
                // limit.
                if (mKeyboardTracker.value > 1f) {
                    mKeyboardTracker.value = 1f;
                } else if (mKeyboardTracker.value < -1f) {
                    mKeyboardTracker.value = -1f;
                }

                mKeyboardTracker.seeking = mKeyboardTracker.value != 0;
                // onSeek may quantize and overwrite mKeyboardTracker.value, so the value computed
                // above is only a starting point.
                onSeek((int) Math.signum(mKeyboardTracker.value), Math.abs(mKeyboardTracker.value));

                setSeekPosition(mKeyboardTracker.value);
                mHandledDown = true;
                return true;
            }
            mHandledDown = false; // no seek update issued, no need to consume further up events
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void requestLayout() {
        // Eat requestLayout if it was caused by our position text updating function
        if (!mUpdatingPositionText) {
            super.requestLayout();
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // transfer focus to the default sub-view
        focusDefaultView();
        return true;
    }

    public boolean cancelSeek() {
        boolean ret = false;
        // Uses |= rather than || so both trackers are always cleared, even when the first one had
        // a seek to cancel.
        ret |= cancelPadSeek();
        ret |= cancelJoystickSeek();
        return ret;
    }

    /**
     * @return true if there was seek to cancel
     */
    private boolean cancelJoystickSeek() {
        // cancel all seeking activity
        if (mJoystickTracker.seeking) {
            // onSeek(0, 0) always reaches listeners, because onSeek never drops a zero direction.
            onSeek(0, 0f);
            mJoystickTracker.seeking = false;
            return true;
        }
        return false;
    }

    protected boolean cancelPadSeek() {
        // cancel all seeking activity
        if (mPadTracker.seeking) {
            onSeek(0, 0f);
            mPadTracker.seeking = false;
            return true;
        }
        return false;
    }

    /**
     * Maps the joystick X axis to a seek and returns true when the event started, changed or
     * stopped a seek.
     */
    protected boolean handleJoystickEvent(MotionEvent event) {
        float newValue = event.getAxisValue(MotionEvent.AXIS_X);

        // The stored value is updated even for dead-zone positions, so returning later to the same
        // small offset counts as a repeat.
        if (newValue != mJoystickTracker.value) {
            mJoystickTracker.value = newValue;
        } else {
            // we'd end up sending out the same seek request twice.
            return false;
        }

        newValue = Math.abs(newValue);

        // dead zone
        if (newValue < 0.2f) {

            // Dead-zone example: |x| = 0.15 resets the seek graphics and cancels any seek,
            // returning false if none was active; x = -0.6 sends onSeek(-1, 0.6).
            setSeekPosition(0f);
            return cancelSeek();

        } else {
            onSeek((int) Math.signum(mJoystickTracker.value), newValue);
            mJoystickTracker.seeking = true;

            setSeekPosition(mJoystickTracker.value);

            return true;
        }
    }

    protected void onSeek(int direction, float speed) {
        // Non-zero updates within 0.02 of the last sent value are dropped, for example a change
        // from 0.40 to 0.41; a zero direction is always passed on, so stops are never lost.
        float value = direction * speed;

        // If the value has changed by more than 0.02, notify
        boolean changed = Math.abs(value - mOldSeekValue) > 0.02;

        if (!changed && direction != 0) {
            return;
        }

        // Active-change callbacks fire only on transitions between zero and non-zero, so a speed
        // change during a seek produces no new start event.
        if (mOldSeekValue == 0f && value != 0f) { // start
            sendOnActiveChange(true);
        } else if (mOldSeekValue != 0f && value == 0f) { // end
            sendOnActiveChange(false);
        }

        mOldSeekValue = value;

        sendOnSeek(direction, speed);

        // hack to make keyboard quantization work, this piggybacks onto the joystick calls.
        mKeyboardTracker.seeking = direction == 0 ? false : true;
        // Rounds toward zero in 0.2 steps: a joystick speed of 0.55 in direction 1 gives 0.4, so a
        // following right key press continues from 0.6.
        mKeyboardTracker.value = (float) (Math.floor(speed * 5f) / 5f * direction);
    }

    private void sendOnSeek(int direction, float speed) {
        // Iterates over a copy of the listener list, so listeners added or removed during a
        // callback don't disturb this loop.
        ArrayList<AbsControlsView.Listener> cache = new ArrayList<AbsControlsView.Listener>(mListeners);
        for (AbsControlsView.Listener l : cache) {
            if (l instanceof Listener) {
                ((Listener) l).onSeek(direction, speed);
            }
        }
    }

    @Override
    protected void initDefaults() {

        // mRes is also used by initFromAttributes to load replacement icons, so it has to be set
        // before that method runs.
        mRes = getContext().getResources();

        mCapabilities = 0;
        mPrevBehavior = 0;
        mPrevDrawable = new StateScaledDrawable(mRes.getDrawable(R.drawable.ic_playback_rwd), ICON_STATE_PROPS);
        mNextDrawable = new StateScaledDrawable(mRes.getDrawable(R.drawable.ic_playback_fwd), ICON_STATE_PROPS);
        mPauseDrawable = new StateScaledDrawable(mRes.getDrawable(R.drawable.ic_playback_pause), ICON_STATE_PROPS);
        mPlayDrawable = new StateScaledDrawable(mRes.getDrawable(R.drawable.ic_playback_play), ICON_STATE_PROPS);
        mRetryDrawable = new StateScaledDrawable(mRes.getDrawable(R.drawable.ic_playback_replay), ICON_STATE_PROPS);

    }

    @Override
    protected void initFromAttributes(Context context, AttributeSet attrs) {
        // Each allow* attribute sets one capability bit, and an absent attribute counts as false.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PlaybackControllerView);

        int caps = 0;
        if (ta.getBoolean(R.styleable.PlaybackControllerView_allowFastForward, false)) {
            caps |= 0x40;
        }
        if (ta.getBoolean(R.styleable.PlaybackControllerView_allowNext, false)) {
            caps |= 0x80;
        }
        if (ta.getBoolean(R.styleable.PlaybackControllerView_allowPlay, false)) {
            caps |= 0x4;
        }
        if (ta.getBoolean(R.styleable.PlaybackControllerView_allowPause, false)) {
            caps |= 0x10;
        }
        if (ta.getBoolean(R.styleable.PlaybackControllerView_allowPrevious, false)) {
            caps |= 0x1;
        }
        if (ta.getBoolean(R.styleable.PlaybackControllerView_allowRewind, false)) {
            caps |= 0x2;
        }

        // Icons replace the defaults only when their attribute is actually present.
        if (ta.hasValue(R.styleable.PlaybackControllerView_nextIcon)) {
            int id = ta.getResourceId(R.styleable.PlaybackControllerView_nextIcon, R.drawable.ic_playback_fwd);
            mNextDrawable = new StateScaledDrawable(mRes.getDrawable(id), ICON_STATE_PROPS);
        }

        if (ta.hasValue(R.styleable.PlaybackControllerView_prevIcon)) {
            int id = ta.getResourceId(R.styleable.PlaybackControllerView_prevIcon, R.drawable.ic_playback_rwd);
            mPrevDrawable = new StateScaledDrawable(mRes.getDrawable(id), ICON_STATE_PROPS);
        }

        if (ta.hasValue(R.styleable.PlaybackControllerView_fastforwardIcon)) {
            // Slot 0 of each SeekButton receives the rewind or fast-forward icon attribute; slot
            // 1, set further down, receives the stretch icon attribute.
            mFfwView.setResource(0,
                    ta.getResourceId(R.styleable.PlaybackControllerView_fastforwardIcon, R.drawable.ic_playback_scrub_fwd));
        }

        if (ta.hasValue(R.styleable.PlaybackControllerView_rewindIcon)) {
            mRwView.setResource(0,
                    ta.getResourceId(R.styleable.PlaybackControllerView_rewindIcon, R.drawable.ic_playback_scrub_rwd));
        }

        if (ta.hasValue(R.styleable.PlaybackControllerView_playIcon)) {
            int id = ta.getResourceId(R.styleable.PlaybackControllerView_playIcon, R.drawable.ic_playback_play);
            mPlayDrawable = new StateScaledDrawable(mRes.getDrawable(id), ICON_STATE_PROPS);
        }

        if (ta.hasValue(R.styleable.PlaybackControllerView_pauseIcon)) {
            int id = ta.getResourceId(R.styleable.PlaybackControllerView_pauseIcon, R.drawable.ic_playback_pause);
            mPauseDrawable = new StateScaledDrawable(mRes.getDrawable(id), ICON_STATE_PROPS);
        }

        // The idle and active alphas are applied to both seek buttons so the two stay matched.
        if (ta.hasValue(R.styleable.PlaybackControllerView_ffwRwAlpha)) {
            int alpha = ta.getInteger(R.styleable.PlaybackControllerView_ffwRwAlpha, 102);
            mFfwView.setButtonAlpha(alpha);
            mRwView.setButtonAlpha(alpha);
        }

        if (ta.hasValue(R.styleable.PlaybackControllerView_ffwRwActiveAlpha)) {
            int alpha = ta.getInteger(R.styleable.PlaybackControllerView_ffwRwActiveAlpha, 255);
            mFfwView.setButtonActiveAlpha(alpha);
            mRwView.setButtonActiveAlpha(alpha);
        }

        if (ta.hasValue(R.styleable.PlaybackControllerView_fastforwardStretchIcon)) {
            mFfwView.setResource(1,
                    ta.getResourceId(R.styleable.PlaybackControllerView_fastforwardStretchIcon, R.drawable.ic_playback_scrubber_line));
        }

        if (ta.hasValue(R.styleable.PlaybackControllerView_rewindStretchIcon)) {
            mRwView.setResource(1,
                    ta.getResourceId(R.styleable.PlaybackControllerView_rewindStretchIcon, R.drawable.ic_playback_scrubber_line_reverse));
        }

        if (ta.hasValue(R.styleable.PlaybackControllerView_retryIcon)) {
            int id = ta.getResourceId(R.styleable.PlaybackControllerView_retryIcon, R.drawable.ic_playback_replay);
            mRetryDrawable = new StateScaledDrawable(mRes.getDrawable(id), ICON_STATE_PROPS);
        }

        // Capabilities change only when at least one allow* attribute is true; otherwise the
        // current flags are kept.
        if (caps != 0) {
            setCapabilities(caps);
        }

        // Recycled after the last read; the TypedArray must not be used after this call.
        ta.recycle();
    }

    /**
     * When a seek button holds focus but the stored position is 0 or its direction is unsupported,
     * no request is made and focus stays where it is.
     */
    protected void focusDefaultView() {
        // if seek has focus then focus the active seek button.
        if (mSeekHasFocus) {
            if (mSupportsRw && mSeekButtonPosition < 0) {
                mRwView.requestFocus();
            } else if (mSupportsFfw && mSeekButtonPosition > 0) {
                mFfwView.requestFocus();
            }
        } else {
            // otherwise the play button gets it.
            mPlayView.requestFocus();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Stopping seeks when this view is hidden sends listeners the stop, since no further input
        // here would end the seek.
        if (this == changedView && visibility != View.VISIBLE) {
            cancelSeek();
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    protected void setupViews() {
        LayoutInflater li = LayoutInflater.from(getContext());
        // Inflating with attachToRoot true adds the layout's children to this view, which is where
        // findViewById then searches.
        li.inflate(R.layout.default_controller_view, this, true);

        mPrevView = (ImageButton) findViewById(R.id.controller_prev);
        mPrevView.setOnClickListener(this);

        mPlayView = (ImageButton) findViewById(R.id.controller_playpause);
        mPlayView.setOnClickListener(this);

        mNextView = (ImageButton) findViewById(R.id.controller_next);
        mNextView.setOnClickListener(this);

        mRwView = (SeekButton) findViewById(R.id.controller_rw);
        mRwView.setOnClickListener(this);

        mFfwView = (SeekButton) findViewById(R.id.controller_ffw);
        mFfwView.setOnClickListener(this);

        mSeekBar = (SeekBar) findViewById(R.id.controller_seekBar);
        // The seek bar only displays progress; taking it out of focus lets D-pad navigation skip
        // it.
        mSeekBar.setFocusable(false);

        mPositionView = (TextView) findViewById(R.id.controller_time);
        mDurationView = (TextView) findViewById(R.id.controller_duration);

        // Set before the update calls, each of which returns early while this flag is false.
        mViewsReady = true;

        updateViews();
        updatePlayPause();
        updatePosition();
    }

    protected void updatePlayPause() {
        if (!mViewsReady) {
            return;
        }

        StateScaledDrawable drawable = null;
        // 1 and 2 show play, 3 shows pause and 9 shows retry; any other value keeps the current
        // image.
        switch (mPlaystate) {
            case 1:
                drawable = mPlayDrawable;
                break;
            case 2:
                drawable = mPlayDrawable;
                break;
            case 3:
                drawable = mPauseDrawable;
                break;
            case 9:
                drawable = mRetryDrawable;
                break;
        }

        if (drawable != null) {
            mPlayView.setImageDrawable(drawable);
        }
    }

    /**
     * Brings the labels and seek bar in line with mPosition and mDuration and, in play state 3,
     * advances the position and reschedules itself.
     */
    protected void updatePosition() {
        if (!mViewsReady) {
            return;
        }

        mDurationView.setVisibility(mDuration > -1 ? View.VISIBLE : View.INVISIBLE);
        mSeekBar.setVisibility((mDuration > -1 && mPosition > -1) ?
                View.VISIBLE : View.INVISIBLE);
        mPositionView.setVisibility(mPosition > -1 ? View.VISIBLE : View.INVISIBLE);

        // Duration text is rebuilt only when the duration differs from the seek bar max. Example:
        // 3,725,000 ms gives 1 h, 2 min, 5 s, shown as "1:02:05"; 754,000 ms gives "12:34".
        if (mDuration > -1 && mDuration != mSeekBar.getMax()) {
            int hours, minutes, seconds;
            hours = (int) (mDuration / 3600000);
            minutes = (int) ((mDuration % 3600000) / 60000);
            seconds = (int) ((mDuration % 60000) / 1000);

            String total = hours == 0 ? String.format("%d:%02d", minutes, seconds)
                    : String.format("%d:%02d:%02d", hours, minutes, seconds);

            mDurationView.setText(total);

            mSeekBar.setMax(mDuration);
        }

        // Removes any pending refresh, so at most one is queued after this call.
        mHandler.removeCallbacks(mUpdatePositionRunnable);

        if (mPosition > -1) {
            int posValue = mPosition;

            // add time passed since last position update
            if (mPlaystate == 3 && mPositionUpdateTime > 0) {
                // Extrapolation example: a position of 12,000 ms recorded 2,500 ms ago is
                // displayed as 14,500 ms.
                posValue += (int) (SystemClock.elapsedRealtime() - mPositionUpdateTime);
            }

            // don't exceed the total runtime
            if (mDuration > -1 && posValue > mDuration) {
                posValue = mDuration;
            }

            if (posValue != mSeekBar.getProgress()) {
                mSeekBar.setProgress(posValue);

                // suppress layout requests while the position text is being updated
                mUpdatingPositionText = true;

                int seconds = posValue / 1000;

                // Text formatting and the manual relayout run only when the whole second changes;
                // 14,500 and 14,900 both fall in second 14, so the second call skips them.
                if (mPrevSeconds != seconds) {
                    mPrevSeconds = seconds;

                    int hours, minutes, secs;

                    hours = (int) (posValue / 3600000);
                    minutes = (int) ((posValue % 3600000) / 60000);
                    secs = (int) ((posValue % 60000) / 1000);

                    String text;

                    if (hours == 0) {
                        text = String.format("%d:%02d", minutes, secs);
                    } else {
                        text = String.format("%d:%02d:%02d", hours, minutes, secs);
                    }

                    mPositionView.setText(text);

                    // Manually re-measure and re-layout the position view, since
                    // layout requests are suppressed while the text changes width.
                    remeasurePositionView();
                }

                // Centers the label over the thumb's fraction of the bar. Example: inner bar width
                // 1000, left offset 40, label width 80, position 30,000 of 120,000 gives x = 250 -
                // 40 + 40 = 250.
                float sbWidth = mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight();
                float sbPos = mSeekBar.getPaddingLeft() + mSeekBar.getLeft();
                float tvWidth = mPositionView.getWidth() - mPositionView.getPaddingLeft() - mPositionView.getPaddingRight();

                float x;

                if (mDuration > -1) {
                    x = sbWidth * posValue / mDuration - tvWidth / 2.0f + sbPos;
                } else {
                    // With no known duration the label is centered on the bar.
                    x = (sbWidth - tvWidth) / 2f + sbPos;
                }

                // Clamped between the bar's start and the largest offset that keeps the label
                // inside this view's inner width.
                int width = getWidth() - mPositionView.getWidth() - getPaddingLeft() - getPaddingRight();
                if (x < sbPos) {
                    x = sbPos;
                } else if (x > width) {
                    x = width;
                }

                mPositionView.setTranslationX(x);

                mUpdatingPositionText = false;
            }

            // update at the next full second, or sooner
            if (mResumed && mPlaystate == 3 && mPositionUpdateTime > 0) {
                // The next refresh lands on the next whole second, or sooner if mUpdatePeriod is
                // shorter; position 12,340 gives min(660, 1000) = 660 ms.
                int delay = Math.min(1000 - posValue % 1000, mUpdatePeriod);
                mHandler.postDelayed(mUpdatePositionRunnable, delay);
            }
        }
    }

    /**
     * Measures the position label against at most 80% of this view's inner width and at most its
     * inner height, then lays it out with its current left and bottom edges kept, so wider text
     * grows to the right and taller text grows upward.
     */
    protected void remeasurePositionView() {
        int pLeft = getPaddingLeft();
        int pRight = getPaddingRight();
        int pTop = getPaddingTop();
        int pBottom = getPaddingBottom();

        int myWidth = getWidth();
        int myHeight = getHeight();

        int width = myWidth - pLeft - pRight;
        int height = myHeight - pTop - pBottom;

        int widthSpec = MeasureSpec.makeMeasureSpec(
                (int)(width * 0.8f), MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        mPositionView.measure(widthSpec, heightSpec);

        int leftOffset = mPositionView.getLeft();
        int bottomOffset = mPositionView.getBottom();

        int left = leftOffset;
        int right = left + mPositionView.getMeasuredWidth();
        int bottom = bottomOffset;
        int top = bottom - mPositionView.getMeasuredHeight();

        mPositionView.layout(left, top, right, bottom);
    }

    protected void updateViews() {
        if (!mViewsReady) {
            return;
        }

        // Support flags are recomputed here from mCapabilities, and setSeekPosition, the key
        // handler and focusDefaultView all read them.
        mSupportsRw = (mCapabilities & 0x2) != 0;
        mSupportsPrev = (mCapabilities & 0x1) != 0;

        // Rewind takes the previous button's place: previous shows only when it is supported and
        // rewind is not, and when hidden it is also disabled and unfocusable. Next and
        // fast-forward follow the same rule below.
        boolean usePrev = (mSupportsPrev && !mSupportsRw);

        mPrevView.setVisibility(usePrev ? View.VISIBLE : View.GONE);
        mPrevView.setEnabled(usePrev);
        mPrevView.setFocusable(usePrev);
        mPrevView.setImageDrawable(mPrevDrawable);

        mSupportsFfw = (mCapabilities & 0x40) != 0;
        mSupportsNext = (mCapabilities & 0x80) != 0;

        boolean useNext = (mSupportsNext && !mSupportsFfw);

        mNextView.setVisibility(useNext ? View.VISIBLE : View.GONE);
        mNextView.setEnabled(useNext);
        mNextView.setFocusable(useNext);
        mNextView.setImageDrawable(mNextDrawable);

        mRwView.setVisibility(mSupportsRw ? View.VISIBLE : View.GONE);
        mFfwView.setVisibility(mSupportsFfw ? View.VISIBLE : View.GONE);

        // Custom seek bar drawables are applied only when set, so otherwise the layout's own
        // drawables stay.
        if (mThumbDrawable != null) {
            mSeekBar.setThumb(mThumbDrawable);
        }

        if (mProgressDrawable != null) {
            mSeekBar.setProgressDrawable(mProgressDrawable);
        }

        if (mIndeterminateDrawable != null) {
            mSeekBar.setIndeterminateDrawable(mIndeterminateDrawable);
        }

    }

    /**
     * A single reused instance, so that removeCallbacks in updatePosition can cancel a pending
     * refresh.
     */
    private Runnable mUpdatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };

    /**
     * Posted by setCapabilities so that capability changes take effect on the handler.
     */
    private Runnable mUpdateViewsRunnable = new Runnable() {
        @Override
        public void run() {
            updateViews();
        }
    };

    private Runnable mUpdatePlayPauseRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayPause();
        }
    };
}
