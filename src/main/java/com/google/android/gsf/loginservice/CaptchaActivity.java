package com.google.android.gsf.loginservice;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gsf.R;

/**
 * Shows the sign-in server's captcha and tries the sign-in again with the answer typed; the
 * outcome goes back to the caller as BaseActivity's result.
 */
public class CaptchaActivity extends BaseActivity {

    private ImageView mCaptchaImage;
    private EditText mAnswerEdit;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.gls_captcha_activity);
        mCaptchaImage = (ImageView) findViewById(R.id.captcha_image);
        mAnswerEdit = (EditText) findViewById(R.id.captcha_answer_edit);
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mLoginData.mCaptchaAnswer = mAnswerEdit.getText().toString();
                authenticate();
            }
        });
        doCaptchaActivity();
    }

    /** A new captcha, after a wrong answer, replaces the one shown here. */
    @Override
    protected void doCaptchaActivity() {
        final byte[] data = mLoginData.mCaptchaData;
        mCaptchaImage.setImageBitmap(
                data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length));
        mAnswerEdit.setText("");
    }
}
