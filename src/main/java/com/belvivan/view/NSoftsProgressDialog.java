package com.belvivan.view;

import android.app.Dialog;
import android.content.Context;

import com.belvivan.R;

/**
 * The app's busy indicator: a borderless dialog holding a spinner, shown while a request runs.
 */
public class NSoftsProgressDialog extends Dialog {

    public NSoftsProgressDialog(Context context) {
        super(context, R.style.TransparentDialog);
        setContentView(R.layout.custom_progress_dialog);
    }
}
