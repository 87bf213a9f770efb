/*
 * Shows the HTML text passed in the "message" intent extra in a screen with a left title icon,
 * clickable links and an OK button that closes it. With no message the activity ends at once.
 */
package com.google.android.gsf.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gsf.R;

public class CompleteDialog extends Activity {
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        String message = intent.getStringExtra("message");

        // Without a message there is nothing to display, so the activity finishes before any
        // window feature or layout is set.
        if (message == null) {
            finish();
            return;
        }

        // The left-icon feature has to be requested before setContentView, because Android rejects
        // window features requested after content is added.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.system_update_complete);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                                               R.drawable.ic_dialog_system_update);

        TextView tv = (TextView) findViewById(R.id.message);
        // Without LinkMovementMethod the anchors parsed from the HTML would be drawn but would not
        // respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(Html.fromHtml(message));

        View view = findViewById(R.id.ok);
        view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CompleteDialog.this.finish();
                }
            });
    }
}
