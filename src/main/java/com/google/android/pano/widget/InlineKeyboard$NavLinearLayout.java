package com.google.android.pano.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.google.android.pano.R;

/**
 * Shows a row of keys with a circle that follows the focused key; flings move focus several keys
 * at once.
 */
public class InlineKeyboard$NavLinearLayout extends RelativeLayout
    implements TrackpadNavigation.OnNavigationEventHandler {
  private ViewGroup mKeys;
  private View mKeyCircle;
  private int mCircleSize;

  public InlineKeyboard$NavLinearLayout(Context context) {
    this(context, null);
  }

  public InlineKeyboard$NavLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public InlineKeyboard$NavLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Attaching to this layout lets the lookups below find the keys group and the circle.
    LayoutInflater.from(context).inflate(R.layout.keyboard_keys_layout, this, true);
    mKeys = (ViewGroup) findViewById(R.id.keys);
    mKeyCircle = findViewById(R.id.circle);
    // It's initially invisible unless the user visits one of the keys.
    mKeyCircle.setVisibility(View.GONE);
    // Circle width in pixels, used to center the circle under a key.
    mCircleSize = context.getResources().getDimensionPixelOffset(R.dimen.key_circle_size);
  }

  @Override
  public void requestChildFocus(View child, View focused) {
    super.requestChildFocus(child, focused);
    // When new child is focused, bring the keys in front of the key circle.
    mKeys.bringToFront();
    // Move key circle to focused key.
    int xPosition = (int)focused.getX() + (focused.getWidth() - mCircleSize) / 2;
    // Clamp so the circle never extends past either edge of the keys group.
    if (xPosition < 0) {
      xPosition = 0;
    } else if (xPosition > mKeys.getWidth() - mCircleSize) {
      xPosition = mKeys.getWidth() - mCircleSize;
    }
    invalidate();
    if (mKeyCircle.getVisibility() == View.GONE) {
      // Key circle is placed directly the first time it becomes visible.
      mKeyCircle.setX(xPosition);
      mKeyCircle.setVisibility(View.VISIBLE);
    } else {
      // Key circle moves smoothly from the previous position to the new position.
      mKeyCircle.animate().x(xPosition).setDuration(250)
          .setInterpolator(new DecelerateInterpolator(1.5f)).start();
    }
  }

  @Override
  public boolean onNavigationEvent(TrackpadNavigation.NavigationEvent event) {
    // Type 3 is a fling event.
    if (event.type == 3) {
      final TrackpadNavigation.FlingEvent specificFlingEvent = (TrackpadNavigation.FlingEvent) event;
      // Cap at 5 so one fling moves at most 2 * (5 + 1) = 12 children, six keys.
      int numRepeats = specificFlingEvent.repeats > 5 ? 5 : specificFlingEvent.repeats;
      if (handleArrowKey(specificFlingEvent.direction, numRepeats)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Find relative key based on repeats and keycode.
   * In case of consecutive fling event, more than one key within the same direction is chosen.
   * The number of relative keys within the same direction is determined by repeats of fling event.
   */
  private View findRelativeKey(int direction, int repeats) {
    // With no focused child this is -1, so a left fling clamps to 0 and a right fling lands at
    // jump - 1.
    int index = mKeys.indexOfChild(mKeys.getFocusedChild());
    int childCount = mKeys.getChildCount();
    // Number of elements to forward or backward of focused child.
    // There are two elements per key, hence jump is twice the number of repeats.
    int jump = 2 * (repeats + 1);
    // Repeats 0 moves 2 children, one key; repeats 2 moves 6 children, three keys.
    int increment = (direction == View.FOCUS_LEFT) ? -jump : jump;
    index += increment;
    // If we are trying to move to a key element that is outside of our allowed range,
    // fix it to the minimum or maximum in our allowed range.
    if (index > childCount - 1) {
      index = childCount - 1;
    } else if (index < 0) {
      index = 0;
    }
    // Null only when the group has no children and index was clamped to -1.
    return mKeys.getChildAt(index);
  }

  private boolean handleArrowKey(int direction, int repeats) {
    // Find the next key based on repeats and direction.
    View nextKey = findRelativeKey(direction, repeats);
    if (nextKey != null) {
      nextKey.requestFocus();
      // If there is next key view, return true to consume the event.
      return true;
    } else {
      // Return false to propagate the event to parent view.
      return false;
    }
  }
}
