/*
 * Error screen whose retry opens the market details page of a fixed package and then closes
 * itself. The body text fills a message template with the login username.
 */
package com.google.android.gsf.loginservice;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gsf.R;

public class DMAgentActivity extends ErrorActivity {

    @Override
    protected int getContentViewId() {
        return R.layout.gls_dmagent_activity;
    }

    @Override
    protected void retry() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "market://details?id=com.google.android.apps.enterprise.dmagent"));
        startActivity(i);
        finish();
    }

    @Override
    protected void doErrorActivity() {
        String username = mLoginData.mUsername;
        if (mIsYoutubeRequest && username.endsWith("@youtube.com")) {
            username = username.substring(0, username.length() - 12);
        }
        mBodyText.setText(TextUtils.expandTemplate(
                getText(R.string.gls_dmagent_activity_message), username));
    }
}
