/*
 * Shows the captcha bitmap kept in the user data under the CAPTCHA_BITMAP key. When start() runs,
 * it writes the typed text back under CAPTCHA_ANSWER and finishes with RESULT_OK.
 */
package com.google.android.gsf.login;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gsf.R;
import com.google.android.gsf.login.BackendStub.Key;

/**
 * Shows the captcha the server asked for; its answer goes back to the waiting task, which then
 * tries again.
 */
public class CaptchaActivity extends BaseActivity {
    private EditText mAnswerEdit;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.captcha_activity);
        requestOpenKeyboard();
        ((ImageView) findViewById(R.id.captcha_image))
                .setImageBitmap((Bitmap) mUserData.get(Key.CAPTCHA_BITMAP.getWire()));
        mAnswerEdit = (EditText) findViewById(R.id.captcha_answer_edit);
        setDefaultButton(mAnswerEdit, false);
        setDefaultButton(findViewById(R.id.next_button), true);
    }

    @Override
    protected void start() {
        // The answer is stored exactly as typed, even when empty, because nothing here checks it;
        // the screen then always ends with RESULT_OK.
        mUserData.put(Key.CAPTCHA_ANSWER.getWire(), mAnswerEdit.getText().toString());
        setResult(RESULT_OK);
        finish();
    }
}
