/*
 * Shows the download-progress screen of a setup flow: a title and an HTML description, each read
 * from Gservices with a resource string as fallback, above a 0–100 progress bar and a percent
 * label. Progress arrives through setProgress, which clamps it and stores it in mProgress, so a
 * value set before the views exist is drawn once onCreateView builds them. The download size,
 * bytes downloaded and progress pass through recreation via onSaveInstanceState and onCreate under
 * fixed bundle keys. setProgressView writes only to views that onCreateView has already found.
 */
package com.google.android.gsf.update;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.R;

public class OtaPanoSetupDownloading extends Fragment {

    /**
     * Templates read from resources in onCreateView and filled in with TextUtils.expandTemplate,
     * so their placeholders take the ^1 form.
     */
    private String mMbRemainingFormat;
    private String mPercentProgress;

    /**
     * Byte counts of the download, restored in onCreate; the percent is derived from them only
     * when mDownloadSize is positive.
     */
    private int mDownloadSize;
    private int mBytesDownloaded;
    /**
     * Last value passed through setProgress, always within 0 to 100; it is kept apart from the
     * views so that a value set early is drawn once the views exist.
     */
    private int mProgress;

    private TextView mRemainingText;
    private TextView mPercentText;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mDownloadSize = savedInstanceState.getInt("download_size", 0);
            mProgress = savedInstanceState.getInt("progress", 0);
            // The bytes-downloaded count is read from the "remaining_size" key, which is the key
            // onSaveInstanceState writes it to, so the two keys must change together.
            mBytesDownloaded = savedInstanceState.getInt("remaining_size", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("download_size", mDownloadSize);
        outState.putInt("progress", mProgress);
        outState.putInt("remaining_size", mBytesDownloaded);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        final View contentArea = inflater.inflate(R.layout.setup_content_area, null);
        final FrameLayout description = (FrameLayout)
                contentArea.findViewById(R.id.description);

        final Resources res = getResources();
        final ContentResolver cr = getActivity().getContentResolver();

        String titleStr = Gservices.getString(cr, "update_title");
        if (TextUtils.isEmpty(titleStr)) {
            titleStr = res.getString(R.string.software_update_title);
        }

        String descriptionStr = Gservices.getString(cr, "update_description");
        if (TextUtils.isEmpty(descriptionStr)) {
            descriptionStr = res.getString(R.string.downloading_update_description);
        }

        // Parse the HTML description into styled text
        final Spanned descriptionMarkup = Html.fromHtml(descriptionStr);

        // The progress variant of the description layout supplies the title, description,
        // right-side percent text and progress bar found below.
        final View desc = inflater.inflate(R.layout.setup_text_description_progress, null);

        mMbRemainingFormat = res.getString(R.string.downloading_remaining_mb);
        mPercentProgress = res.getString(R.string.percent_progress);

        ((TextView) desc.findViewById(R.id.title_text)).setText(titleStr);
        ((TextView) desc.findViewById(R.id.description_text)).setText(descriptionMarkup);

        mPercentText = (TextView) desc.findViewById(R.id.right_progress_text);
        mProgressBar = (ProgressBar) desc.findViewById(R.id.progress);
        // A range of 100 matches the clamp in setProgress, so mProgress maps directly to the bar
        // position.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mProgressBar.setIndeterminate(false);

        description.addView(desc);

        // With known byte counts the percent is recomputed from them; otherwise the progress set
        // or restored earlier is shown.
        setRemainingTextView();
        setProgressView();

        return contentArea;
    }

    private void setRemainingTextView() {
        if (mRemainingText != null) {
            final int remainingBytes = mDownloadSize - mBytesDownloaded;
            // Integer division by 1,000,000 truncates, so 2,500,000 remaining bytes show as 2.
            final int remainingMb = remainingBytes / 1000000;
            mRemainingText.setText(TextUtils.expandTemplate(mMbRemainingFormat,
                    Integer.toString(remainingMb)));
        }
        // Computed in double so that large byte counts can't overflow int; e.g. 50,000,000 of
        // 200,000,000 gives 25. Without a size the progress already set is kept.
        if (mDownloadSize > 0) {
            final int percent = (int)((double)mBytesDownloaded / (double)mDownloadSize * 100.0);
            setProgress(percent);
        }
    }

    /**
     * Clamps into 0 to 100, so 130 becomes 100 and -5 becomes 0, stores the result, then redraws
     * whichever views exist.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        mProgress = progress;
        setProgressView();
    }

    /**
     * Both views are null until onCreateView finds them, so a call made earlier only updates
     * mProgress.
     */
    private void setProgressView() {
        if (mProgressBar != null) {
            mProgressBar.setProgress(mProgress);
        }
        if (mPercentText != null) {
            mPercentText.setText(TextUtils.expandTemplate(mPercentProgress,
                    Integer.toString(mProgress)));
        }
    }

}
