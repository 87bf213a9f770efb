/*
 * Shows the verification step: a fixed title, a description and a verifying label beside a 0–100
 * progress bar. The percent lives in mPercent, which setProgress clamps and which is saved under
 * "percent" across recreation. Because of this, the bar built in onCreateView starts from the
 * latest value rather than from zero.
 */
package com.google.android.gsf.update;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gsf.R;

public class OtaPanoSetupVerifying extends Fragment {

    /**
     * Holds the percent while no view exists; setProgress can write it before onCreateView, which
     * then copies it into the bar.
     */
    private int mPercent = 0;

    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mPercent = savedInstanceState.getInt("percent", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("percent", mPercent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        final View contentArea = inflater.inflate(R.layout.setup_content_area, null);
        final FrameLayout description = (FrameLayout) contentArea.findViewById(R.id.description);

        final View desc = inflater.inflate(R.layout.setup_text_description_progress, null);

        ((TextView) desc.findViewById(R.id.title_text)).setText(R.string.software_update_title);
        ((TextView) desc.findViewById(R.id.description_text)).setText(R.string.verifying_description);
        ((TextView) desc.findViewById(R.id.left_progress_text)).setText(R.string.verifying);
        mProgressBar = (ProgressBar) desc.findViewById(R.id.progress);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(mPercent);
        mProgressBar.setIndeterminate(false);

        description.addView(desc);
        return contentArea;
    }

    /**
     * Clamps into 0 to 100, so 150 becomes 100, stores the value, then moves the bar only if
     * onCreateView has already created it.
     */
    public void setProgress(int percent) {
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        mPercent = percent;
        if (mProgressBar != null) {
            mProgressBar.setProgress(percent);
        }
    }

}
