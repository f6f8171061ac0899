package com.belvivan.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.asyncTask.PutUser;

import okhttp3.FormBody;

/**
 * Edits one playlist: the sign-in form filled from the extras (name, url, username, password)
 * and saved with a PUT of user_id on the portal. The PIN is not sent, so it stays as it was.
 */
public class UpdateActivity extends SignInActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_page_title)).setText(R.string.update_user);
        ((TextView) findViewById(R.id.tv_add_user_btn)).setText(R.string.save);
        etName.setText(getIntent().getStringExtra("name"));
        etUrl.setText(getIntent().getStringExtra("url"));
        etUser.setText(getIntent().getStringExtra("username"));
        etPass.setText(getIntent().getStringExtra("password"));
    }

    @Override
    protected void send(FormBody.Builder form) {
        new PutUser(this, form.build(), getIntent().getStringExtra("user_id"), listener()).execute();
    }
}
