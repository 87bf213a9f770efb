/*
 * Shows an authentication error naming the account, either in a dialog window with an alert icon
 * or full screen, and reruns authenticate from the retry button. Subclasses can change the layout,
 * window style and retry action through getContentViewId, isDialog and retry.
 */
package com.google.android.gsf.loginservice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gsf.R;

/**
 * Shows an error that prevents authentication and lets the user retry.
 */
public class ErrorActivity extends BaseActivity {

    protected TextView mBodyText;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features must be requested before setContentView, which is why this choice comes
        // first.
        if (isDialog()) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
                    android.R.drawable.ic_dialog_alert);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(getContentViewId());

        mBodyText = (TextView)findViewById(R.id.body_text);
        Button b = (Button)findViewById(R.id.retry_button);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retry();
            }
        });
        
        // Overridden below to fill in the message instead of opening another ErrorActivity as the
        // base version would.
        doErrorActivity();
    }

    protected int getContentViewId() {
        return R.layout.gls_error_activity;
    }
    
    /**
     * Called when the user clicks the retry button
     */
    protected void retry() {
        authenticate();
    }
    
    protected boolean isDialog() {
        return true;
    }

    @Override
    protected void doErrorActivity()
    {
        String username = mLoginData.mUsername;
        if (mIsYoutubeRequest && username.endsWith("@youtube.com")) {
            username = username.substring(0, username.length() - 12);
        }
        mBodyText.setText(TextUtils.expandTemplate(getText(R.string.gls_error_activity_message),
                username));
    }
}
