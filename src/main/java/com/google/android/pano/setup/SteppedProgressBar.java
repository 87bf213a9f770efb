/*
 * Draws a row of labelled step dots along a horizontal line, with one step highlighted as the
 * current one. The constructor first loads dimension values from resources into an immutable
 * Defaults holder. It then reads text appearances and labels from XML attributes, and finally
 * fills in fallback paints for whatever the XML left unset. onMeasure sizes the view from the step
 * count, label width and text height, and onDraw places steps left to right at a fixed separation.
 * Text height is measured lazily from the labels and cached in mTextHeight, which measuring and
 * drawing share.
 */
package com.google.android.pano.setup;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

/**
 * SteppedProgressBar is a view that shows a horizontal row of stops, with the
 * one on the left selected by default.
 *
 * Stop labels and text appearances are defined in XML.
 */
public class SteppedProgressBar extends View {

  /**
   * Built from the class's canonical name, so the key carries this view's class name.
   */
  private static final String KEY_BUNDLE = SteppedProgressBar.class.getCanonicalName()
      + ".stateBundle";
  /**
   * The static block below fills this once with the values 1 and 2.
   */
  private static final ArrayList<Integer> SUPPORTED_VERSIONS;
  static {
    SUPPORTED_VERSIONS = new ArrayList<Integer>();
    SUPPORTED_VERSIONS.add(1);
    SUPPORTED_VERSIONS.add(2);
  }

  /**
   * intValue truncates toward zero, so these alphas come out as 51 and 12 on Paint's 0 to 255
   * scale.
   */
  private static final int DEFAULT_ALPHA_CURRENT_STEP = Float.valueOf(51.0f).intValue();
  private final int DEFAULT_ALPHA_OTHER_STEP = Float.valueOf(12.75f).intValue();
  private static final Typeface DEFAULT_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

  private String[] mStepLabels = new String[0];
  private PaintRecord mActiveStepText;
  private PaintRecord mInactiveStepText;
  private Paint mLinePaint;
  private Paint mCutPaint;
  /**
   * Reused by onDraw for every dot's bounds instead of allocating a RectF per step.
   */
  final RectF mDotRect = new RectF();
  /**
   * Receives the text bounds computed in measureText.
   */
  final Rect mScratchRect = new Rect();

  private int mMeasuredWidth;
  private int mMeasuredHeight;
  /**
   * -1 means not yet computed; once set, the desired width, desired height and text height stay
   * cached for the view's lifetime.
   */
  private float mDesiredWidth = -1;
  private float mDesiredHeight = -1;
  private int mTextHeight = -1;
  /**
   * Index of the highlighted step; 0 selects the leftmost stop.
   */
  private int mCurrentStep = 0;
  /**
   * While true, setVisibility leaves the current visibility unchanged.
   */
  private boolean mDontDisplay = false;

  private final Defaults DEFAULTS;

  public SteppedProgressBar(Context context) {
    this(context, null);
  }

  public SteppedProgressBar(Context context, AttributeSet attrs) {
    this(context, attrs, -1);
  }

  public SteppedProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // DEFAULTS is final and read by measuring and drawing, so it is loaded before anything else.
    DEFAULTS = loadValuesFromResources();
    initFromAttributes(context, attrs);
    // Must follow initFromAttributes, because it only creates paints the XML did not supply and
    // copies the active paint into the inactive and line paints.
    initPaints();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Both helpers write mMeasuredWidth and mMeasuredHeight, which setMeasuredDimension then
    // reads.
    measureWidth(widthMeasureSpec);
    measureHeight(heightMeasureSpec);
    setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
  }

  @Override
  public void setVisibility(int vis) {
    if (!mDontDisplay) {
      super.setVisibility(vis);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float position = 0;
    float halfStepSeparation = DEFAULTS.STEP_SEPARATION / 2.0f;
    float halfLabelWidth = DEFAULTS.LABEL_WIDTH_MAX / 2.0f;

    // Each label is drawn in a range centered on its step whose size is defined by
    // LABEL_WIDTH_MAX, which gives equal margins on both ends of the progress bar.
    position += halfLabelWidth;

    // Text height may still be unknown here when measureHeight took the EXACTLY branch, which
    // skips measureText.
    if (mTextHeight == -1) {
      measureText();
    }
    // Places the line below the text: with a text height of 20, a gap of 8 and a line width of 2,
    // the line's center is at 29 and it spans 28 to 30.
    float yPos = mTextHeight + DEFAULTS.DISTANCE_TEXT_TO_LINE;

    float halfLineWidth = DEFAULTS.LINE_WIDTH / 2;
    yPos += halfLineWidth;
    // The line runs from the first step's center to the mirrored point at the right edge, leaving
    // half a label width at each end.
    canvas.drawRect(position, yPos - halfLineWidth, getWidth() - position, yPos + halfLineWidth, mLinePaint);

    for (int i = 0; i < mStepLabels.length; i++) {
      float radius;
      boolean isActiveStep = i == mCurrentStep;
      PaintRecord paint = isActiveStep ? mActiveStepText : mInactiveStepText;
      String text = paint.allCapsOn ? mStepLabels[i].toUpperCase() : mStepLabels[i];

      // Center the label on its step, but never start left of its clip range.
      float stepWidth = paint.paint.measureText(text) / 2.0f;
      float startPos = position - halfLabelWidth; // Left edge of the label's clip range.
      canvas.save();
      // Clipping to the label's range cuts long labels at the right edge; drawing is skipped when
      // the clip is empty.
      if (canvas.clipRect(startPos, 0, position + halfLabelWidth, mTextHeight)) {
        // Example: at position 100 with half label width 50, a 120-wide label has stepWidth 60, so
        // 40 is less than 50 and the text starts at 50, clipped at 150.
        canvas.drawText(text, position - stepWidth < startPos ?
            startPos :
            position - stepWidth,
            mTextHeight, paint.paint);
      }
      canvas.restore();

      if (isActiveStep) {
        radius = DEFAULTS.ACTIVE_INDICATOR_RADIUS;
      } else {
        radius = DEFAULTS.INACTIVE_INDICATOR_RADIUS;
      }
      // Builds a square of side 2 * radius centered on the step's point on the line.
      mDotRect.top = yPos - radius;
      mDotRect.left = position - radius;
      mDotRect.bottom = mDotRect.top + radius + radius;
      mDotRect.right = position + radius;
      // A full 360-degree sweep with useCenter fills a circle, using the label's paint so the dot
      // matches the label's color and alpha.
      canvas.drawArc(mDotRect, 0, 360, true, paint.paint);

      // The active step's dot gets its center cut out.
      if (isActiveStep) {
        mDotRect.top = yPos - DEFAULTS.ACTIVE_INDICATOR_CENTER_CUT_RADIUS;
        mDotRect.left = position - DEFAULTS.ACTIVE_INDICATOR_CENTER_CUT_RADIUS;
        mDotRect.bottom = yPos + DEFAULTS.ACTIVE_INDICATOR_CENTER_CUT_RADIUS;
        mDotRect.right = position + DEFAULTS.ACTIVE_INDICATOR_CENTER_CUT_RADIUS;
        // The cut is painted over the dot in black rather than erased to transparency.
        canvas.drawArc(mDotRect, 0, 360, true, mCutPaint);
      }

      // Moves to the next step's center.
      position += DEFAULTS.STEP_SEPARATION;
    }
  }

  /**
   * Color and size are set only when the appearance defines them, so otherwise the new Paint's
   * defaults stay; a missing font family falls back to Typeface.DEFAULT with the given style.
   */
  private PaintRecord initPaintFromTextAppearance(Context context, TypedArray alias) {
    PaintRecord paintRecord = new PaintRecord(new Paint(), false);
    String family = alias.getString(R.styleable.TextAppearanceAlias_android_fontFamily);
    Typeface typeface;
    paintRecord.allCapsOn = alias.getBoolean(R.styleable.TextAppearanceAlias_android_textAllCaps, false);
    if (alias.hasValue(R.styleable.TextAppearanceAlias_android_textColor)) {
      int color = alias.getColor(R.styleable.TextAppearanceAlias_android_textColor, 0);
      paintRecord.paint.setColor(color);
    }
    if (alias.hasValue(R.styleable.TextAppearanceAlias_android_textSize)) {
      float size = alias.getDimension(R.styleable.TextAppearanceAlias_android_textSize, 0);
      paintRecord.paint.setTextSize(size);
    }
    int style = alias.getInt(R.styleable.TextAppearanceAlias_android_textStyle, 0);
    if (family == null) {
      typeface = Typeface.create(Typeface.DEFAULT, style);
    } else {
      typeface = Typeface.create(family, style);
    }
    paintRecord.paint.setAntiAlias(true);
    paintRecord.paint.setTypeface(typeface);
    return paintRecord;
  }

  private void initFromAttributes(Context context, AttributeSet attrs) {
    if (attrs != null) {
      // Read once here and recycled at the end of this method.
      TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SteppedProgressBar);
      context.getResources();

      if (attributes.hasValue(R.styleable.SteppedProgressBar_textAppearanceActive)) {
        int textAppearanceId = attributes.getResourceId(R.styleable.SteppedProgressBar_textAppearanceActive, 0);
        if (textAppearanceId != 0) {
          TypedArray alias = context.obtainStyledAttributes(textAppearanceId, R.styleable.TextAppearanceAlias);
          mActiveStepText = initPaintFromTextAppearance(context, alias);
          mActiveStepText.paint.setAntiAlias(true);
          alias.recycle();
        } else {
          // The active appearance must resolve to a resource, while an unresolvable completed
          // appearance is ignored and left to initPaints' fallback.
          throw new RuntimeException("textAppearanceActive must reference a style.");
        }
      }

      if (attributes.hasValue(R.styleable.SteppedProgressBar_textAppearanceCompleted)) {
        int textAppearanceId = attributes.getResourceId(R.styleable.SteppedProgressBar_textAppearanceCompleted, 0);
        if (textAppearanceId != 0) {
          TypedArray alias = context.obtainStyledAttributes(textAppearanceId, R.styleable.TextAppearanceAlias);
          mInactiveStepText = initPaintFromTextAppearance(context, alias);
          mInactiveStepText.paint.setAntiAlias(true);
          alias.recycle();
        }
      }

      if (attributes.hasValue(R.styleable.SteppedProgressBar_labels)) {
        // Each label is turned into a String; without this attribute mStepLabels stays an empty
        // array and only the line is drawn.
        CharSequence[] labels = attributes.getTextArray(R.styleable.SteppedProgressBar_labels);
        if (labels != null) {
          mStepLabels = new String[labels.length];
          for (int count = 0; count < labels.length; count++) {
            mStepLabels[count] = labels[count].toString();
          }
        }
      }

      attributes.recycle();
    }
  }

  private void initPaints() {
    if (mActiveStepText == null) {
      mActiveStepText = new PaintRecord(new Paint(), false);
      mActiveStepText.paint.setColor(Color.WHITE);
      mActiveStepText.paint.setTypeface(DEFAULT_TYPEFACE);
      mActiveStepText.paint.setAlpha(DEFAULT_ALPHA_CURRENT_STEP);
      mActiveStepText.paint.setTextSize(
          TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics())
      );
      mActiveStepText.paint.setAntiAlias(true);
    }
    if (mInactiveStepText == null) {
      // The Paint copy constructor takes over color, typeface and size from the active paint, so
      // only the alpha differs.
      mInactiveStepText = new PaintRecord(new Paint(mActiveStepText.paint), false);
      mInactiveStepText.paint.setAlpha(DEFAULT_ALPHA_OTHER_STEP);
    }
    // Copies the active paint, which may come from XML, so the line shares its color; only the
    // alpha comes from a resource integer.
    mLinePaint = new Paint(mActiveStepText.paint);
    mLinePaint.setAlpha(getResources().getInteger(R.integer.progress_bar_line_alpha));
    mCutPaint = new Paint();
    // Opaque black, used for the center cut of the active dot.
    mCutPaint.setColor(Color.BLACK);
  }

  private Defaults loadValuesFromResources() {
    Resources resources = getResources();
    return new Defaults(
        resources.getDimension(R.dimen.progress_bar_step_separation),
        resources.getDimension(R.dimen.active_indicator_radius),
        resources.getDimension(R.dimen.inactive_indicator_radius),
        resources.getDimension(R.dimen.text_to_line_distance),
        resources.getDimension(R.dimen.progress_bar_line_width),
        resources.getDimension(R.dimen.active_indicator_center_cut_radius),
        resources.getDimension(R.dimen.label_width_max));
  }

  private void measureWidth(int measureSpec) {
    int value = MeasureSpec.getSize(measureSpec);
    int mode  = MeasureSpec.getMode(measureSpec);
    switch (mode) {
      // UNSPECIFIED falls through into AT_MOST with no upper bound, so the desired width is used
      // as is.
      case MeasureSpec.UNSPECIFIED:
        value = Integer.MAX_VALUE;
      case MeasureSpec.AT_MOST:
        if (mDesiredWidth == -1) {
          // Steps are one separation apart with half a label width of margin at each end: 4
          // labels, a separation of 100 and a label width of 80 give 380.
          mDesiredWidth = (mStepLabels.length - 1) * DEFAULTS.STEP_SEPARATION + DEFAULTS.LABEL_WIDTH_MAX;
        }
        mMeasuredWidth = (int) (mDesiredWidth < value ? mDesiredWidth : value);
        break;
      case MeasureSpec.EXACTLY:
        mMeasuredWidth = value;
        break;
    }
  }

  private void measureHeight(int measureSpec) {
    int value = MeasureSpec.getSize(measureSpec);
    int mode  = MeasureSpec.getMode(measureSpec);
    switch (mode) {
      case MeasureSpec.UNSPECIFIED:
        value = Integer.MAX_VALUE;
      case MeasureSpec.AT_MOST:
        if (mDesiredHeight == -1) {
          if (mTextHeight == -1) {
            measureText();
          }
          float max = DEFAULTS.ACTIVE_INDICATOR_RADIUS * 2;
          // Height is text height plus gap plus the larger of line width and active dot diameter:
          // text 20, gap 8 and radius 6 (diameter 12) against a line width of 2 give 40.
          mDesiredHeight = mTextHeight + DEFAULTS.DISTANCE_TEXT_TO_LINE
              + (DEFAULTS.LINE_WIDTH > max ? DEFAULTS.LINE_WIDTH : max);
        }
        mMeasuredHeight = (int) (mDesiredHeight < value ? mDesiredHeight : value);
        break;
      case MeasureSpec.EXACTLY:
        mMeasuredHeight = value;
        break;
    }
  }

  private void measureText() {
    // The labels are joined so that one bounds query covers the tallest ascent and deepest descent
    // of any label; the raw labels are measured with the active paint, without uppercasing.
    StringBuilder sb = new StringBuilder();
    for (int count = 0; count < mStepLabels.length; count++ ) {
      sb.append(mStepLabels[count]);
    }
    String fullString = sb.toString();
    mActiveStepText.paint.getTextBounds(fullString, 0, fullString.length(), mScratchRect);
    mTextHeight = mScratchRect.bottom - mScratchRect.top;
  }

  /**
   * Holds resource dimensions in pixels, fixed for the view's lifetime.
   */
  private static final class Defaults {

    public final float STEP_SEPARATION;
    public final float ACTIVE_INDICATOR_RADIUS;
    public final float INACTIVE_INDICATOR_RADIUS;
    public final float DISTANCE_TEXT_TO_LINE;
    public final float LINE_WIDTH;
    public final float ACTIVE_INDICATOR_CENTER_CUT_RADIUS;
    public final float LABEL_WIDTH_MAX;

    public Defaults(
        float stepSeparation,
        float activeIndicatorRadius,
        float inactiveIndicatorRadius,
        float distanceBtwTextAndLine,
        float lineWidth,
        float activeIndicatorCenter,
        float labelWidth) {
      STEP_SEPARATION = stepSeparation;
      ACTIVE_INDICATOR_RADIUS = activeIndicatorRadius;
      INACTIVE_INDICATOR_RADIUS = inactiveIndicatorRadius;
      DISTANCE_TEXT_TO_LINE = distanceBtwTextAndLine;
      LINE_WIDTH = lineWidth;
      ACTIVE_INDICATOR_CENTER_CUT_RADIUS = activeIndicatorCenter;
      LABEL_WIDTH_MAX = labelWidth;
    }
  }

  /**
   * Simple record to keep the Paint but also the allCaps boolean attribute.
   */
  private static class PaintRecord {

    public Paint paint;
    /**
     * When true, the label is uppercased before it is measured and drawn.
     */
    public boolean allCapsOn;

    public PaintRecord(Paint paint, boolean allCapsOn) {
      this.paint = paint;
      this.allCapsOn = allCapsOn;
    }
  }

}
