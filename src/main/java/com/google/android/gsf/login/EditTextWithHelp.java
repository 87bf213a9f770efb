/*
 * Text field that shows a help popup anchored to itself on its first layout, until the user has
 * dismissed one once. The "has_shown_help" preference decides at construction whether the popup
 * view is inflated at all. A key press, touch, focus change, detach or tap on the popup dismisses
 * an open popup and records the preference, so later fields skip it.
 */
package com.google.android.gsf.login;

import android.content.Context;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.android.gsf.R;

public class EditTextWithHelp extends EditText {

    private PopupWindow mPopupWindow;
    private View mPopupView;
    /**
     * Set only when help has not yet been shown; cleared after the first layout, so each instance
     * attempts the popup once.
     */
    private boolean mShowPopupWhenAttached;

    public EditTextWithHelp(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!getBoolean("has_shown_help")) {
            mPopupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.edit_text_hint_popup, null);
            mShowPopupWhenAttached = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Shown from onLayout because the placement uses getWidth and getHeight, which are zero
        // before layout.
        if (mShowPopupWhenAttached) {
            showPopup();
            mShowPopupWhenAttached = false;
        }
    }

    private void dismissPopup() {
        // The preference is written only when a popup was actually open, so an instance that
        // skipped its popup leaves the help for a later field.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            putBoolean("has_shown_help", true);
            mPopupWindow = null;
        }
    }

    private void showPopup() {
        if (mPopupView == null) return;
        // No popup while an error is displayed; the attempt is still used up because onLayout
        // clears the flag regardless.
        if (!TextUtils.isEmpty(getError())) return;

        mPopupWindow = new PopupWindow(mPopupView);
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        mPopupView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopup();
            }
        });

        mPopupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Right-aligns the popup with the field: a 400px field and a 150px popup give xoff 250; a
        // popup wider than the field is pinned to the left edge.
        int xoff = getWidth() - mPopupView.getMeasuredWidth();
        if (xoff < 0) {
            xoff = 0; // can't place more to the left
        }
        // The negative y offset lifts the popup by half the field height so it overlaps the
        // field's lower half.
        mPopupWindow.showAsDropDown(
                this, xoff, -getHeight() / 2);
    }

    private void putBoolean(String key, boolean value) {
        // apply() stores the value without blocking the UI thread.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit().putBoolean(key, value).apply();
    }

    private boolean getBoolean(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean(key, false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismissPopup();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        dismissPopup();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismissPopup();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        dismissPopup();
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
}
