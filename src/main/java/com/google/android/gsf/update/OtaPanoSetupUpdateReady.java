/*
 * Builds the ready-to-install screen, whose action line shows mSeconds filled into the restarting
 * template. setSeconds stores a non-negative count and redraws through setSecondsView. That method
 * writes only after onCreateView has found the text view and loaded the template. Before then the
 * count is just kept, survives recreation under the "seconds" bundle key, and is drawn when the
 * view is built.
 */
package com.google.android.gsf.update;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gsf.R;

/**
 * Fragment that displays the message that an update is ready to install.
 */
public class OtaPanoSetupUpdateReady extends Fragment {
    /**
     * Despite its name, this holds the action_text view, which is where the seconds line is drawn;
     * the description_text view keeps its fixed string.
     */
    private TextView mDescriptionText;
    private String mRestartingFormat;
    private int mSeconds = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mSeconds = savedInstanceState.getInt("seconds", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("seconds", mSeconds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        final View contentArea = inflater.inflate(R.layout.setup_content_area, null);
        final FrameLayout action = (FrameLayout) contentArea.findViewById(R.id.action);
        final FrameLayout description = (FrameLayout) contentArea.findViewById(R.id.description);

        final View desc = inflater.inflate(R.layout.setup_text_description_action, null);

        ((TextView) desc.findViewById(R.id.title_text)).setText(R.string.software_update_ready);
        ((TextView) desc.findViewById(R.id.description_text)).setText(
                R.string.new_software_description);

        mRestartingFormat = getResources().getString(R.string.restarting_format);
        mDescriptionText = (TextView) desc.findViewById(R.id.action_text);

        description.addView(desc);
        setSecondsView();
        return contentArea;
    }

    public void setSeconds(int seconds) {
        // A negative input becomes 0, so -3 shows as 0; zero and positive values are kept as
        // given.
        mSeconds = (seconds < 0) ? 0 : seconds;
        setSecondsView();
    }

    public void setSecondsView() {
        if (mDescriptionText != null && mRestartingFormat != null) {
            mDescriptionText.setText(TextUtils.expandTemplate(mRestartingFormat,
                    Integer.toString(mSeconds)));
        }
    }
}
