/*
 * Lists the server's suggested addresses from the user data and prefills the edit field with the
 * first one, or with the current username when there are none. Tapping a suggestion copies it into
 * the field. When start() runs, a valid username is stored back as USERNAME, and CheckAvailTask is
 * started to check it again.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gsf.R;
import com.google.android.gsf.login.BackendStub.Detail;
import com.google.android.gsf.login.BackendStub.Key;

/**
 * Another Gmail address, typed or taken from the server's suggestions, to check again.
 */
public class SuggestUsernameActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {
    private EditText mUsernameEdit;
    private String[] mSuggestions;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(getContentView());
        initViews();
        requestOpenKeyboard();
    }

    /**
     * getContentView and initViews are protected, so a subclass can use another layout. A layout
     * without suggest_message just skips the message.
     */
    protected int getContentView() {
        return R.layout.suggest_username_activity;
    }

    protected void initViews() {
        String username = (String) mUserData.get(Key.USERNAME.getWire());
        mSuggestions = (String[]) mUserData.get(Key.SUGGESTIONS.getWire());
        // A missing list becomes an empty array, so the adapter and the length check below need no
        // null test.
        if (mSuggestions == null) {
            mSuggestions = new String[0];
        }
        TextView message = (TextView) findViewById(R.id.suggest_message);
        if (message != null) {
            int id = Detail.defaultMessageId();
            try {
                // Enum valueOf throws for a null or unknown name; both are RuntimeExceptions, so
                // the default message stays.
                id = Detail.valueOf((String) mUserData.get(Key.DETAIL.getWire())).getMessageId();
            } catch (RuntimeException e) {
                // no detail, or one this device does not know
            }
            // String.valueOf turns an absent username into the text "null" rather than failing.
            message.setText(TextUtils.expandTemplate(getText(id), String.valueOf(username)));
        }
        ListView list = (ListView) findViewById(R.id.suggestions_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                mSuggestions));
        list.setOnItemClickListener(this);
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mUsernameEdit.setText(BackendStub.usernameOnly(
                mSuggestions.length > 0 ? mSuggestions[0] : username));
        setDefaultButton(mUsernameEdit, false);
        setDefaultButton(findViewById(R.id.next_button), true);
        setBackButton(findViewById(R.id.back_button));
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mUsernameEdit.setText(BackendStub.usernameOnly(mSuggestions[position]));
    }

    @Override
    protected void start() {
        String typed = mUsernameEdit.getText().toString();
        // Empty text is rejected without calling validateUsername. A null from validateUsername
        // also counts as invalid and shows the field error.
        String username = TextUtils.isEmpty(typed) ? null : validateUsername(typed);
        if (username == null) {
            mUsernameEdit.setError(getString(R.string.invalid_username));
        } else {
            // The new name is put into the user data before CheckAvailTask is started. This screen
            // stays open beneath the task.
            mUserData.put(Key.USERNAME.getWire(), username);
            startActivity(new Intent(this, CheckAvailTask.class));
        }
    }
}
