/*
 * Shows the screen for a failed download: a title, a description and a prompt in the description
 * frame, plus a two-entry scrolling list (try again, network settings) in the action frame.
 * Choosing an entry turns its list position into an integer action code. That code goes to the
 * OnCorrectionActionListener supplied through createInstance or setListener. With no listener set,
 * selections do nothing.
 */
package com.google.android.gsf.update;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gsf.R;
import com.google.android.pano.widget.ScrollAdapterView;
import com.google.android.pano.widget.ScrollArrayAdapter;

import java.util.ArrayList;

public class OtaPanoSetupUnableToDownload extends Fragment implements
        AdapterView.OnItemClickListener {

    /**
     * Callback that receives the action code derived from the list entry the user picks.
     */
    public interface OnCorrectionActionListener {
        public void onCorrectionAction(int action);
    }

    /**
     * Builds the fragment with its listener already in place, so selections made as soon as the
     * view appears reach the listener.
     */
    public static OtaPanoSetupUnableToDownload createInstance(OnCorrectionActionListener listener) {
        OtaPanoSetupUnableToDownload self = new OtaPanoSetupUnableToDownload();
        self.setListener(listener);
        return self;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stays null until createInstance or setListener assigns it; while it is null, onItemClick
     * ignores selections.
     */
    private OnCorrectionActionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        final View contentArea = inflater.inflate(R.layout.setup_content_area, null);
        final FrameLayout action = (FrameLayout) contentArea.findViewById(R.id.action);
        final FrameLayout description = (FrameLayout) contentArea.findViewById(R.id.description);

        final View desc = inflater.inflate(R.layout.setup_text_description_action, null);
        ((TextView) desc.findViewById(R.id.title_text)).setText(R.string.unable_to_download);
        ((TextView) desc.findViewById(R.id.description_text)).setText(R.string.probelem_downloading);
        ((TextView) desc.findViewById(R.id.action_text)).setText(R.string.verify_network);
        description.addView(desc);

        final ScrollAdapterView actionButton = (ScrollAdapterView) inflater.inflate(
                R.layout.setup_scroll_adapter_view, null);
        // Entry order fixes the positions that onItemClick maps: try again is position 0 (code 9)
        // and network settings is position 1 (code 10), so reordering the entries here means
        // changing the switch as well.
        ArrayList<String> items = new ArrayList<String>(2);
        Resources res = getResources();
        items.add(res.getString(R.string.try_again));
        items.add(res.getString(R.string.network_settings));
        ScrollArrayAdapter<String> adapter = new ScrollArrayAdapter<String>(getActivity(),
                R.layout.setup_list_item_text_only, R.id.list_item_text, items);
        actionButton.setAdapter(adapter);
        // The fragment handles selection itself, so every click on an entry goes to onItemClick.
        actionButton.setOnItemClickListener(this);
        action.addView(actionButton);

        return contentArea;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (mListener != null) {
            int action;
            // Map the list position to a correction action code
            switch (position) {
            case 0:
                action = 9;
                break;
            case 1:
                action = 10;
                break;
            // Any position beyond the two entries yields code 0.
            default:
                action = 0;
            }
            mListener.onCorrectionAction(action);
        }
    }

    public void setListener(OnCorrectionActionListener listener) {
        mListener = listener;
    }

}
