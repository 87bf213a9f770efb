package com.google.android.pano.widget;

/**
 * Class to lerp value, animating change over time.
 */
public final class Lerper {
  private float mDivisor = 2;
  private float mMinDelta = 1 / mDivisor;

  /**
   * Set the divisor to approach asymptotically.
   *
   * The amount added per update to the displayed value is always the desired delta
   * divided by this number.
   */
  public void setDivisor(float divisor) {
    // Below 1 each step would be larger than the remaining delta; exactly 1 jumps straight to
    // target.
    if (divisor < 1) throw new IllegalArgumentException();
    mDivisor = divisor;
    mMinDelta = 1 / mDivisor;
  }

  public float getValue(final float current, final float target) {
    final float delta = target - current;

    if (delta > mMinDelta) {
      // Divisor 2, from 0 toward 10: returns 5, then 7.5, and never passes target.
      float result = current + (delta / mDivisor);
      return result > target ? target : result;
    } else if (delta < -mMinDelta) {
      float result = current + (delta / mDivisor);
      return result < target ? target : result;
    }

    // Within 1/divisor of target, snap to it so the value settles.
    return target;
  }
}
