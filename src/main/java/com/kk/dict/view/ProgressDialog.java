package com.kk.dict.view;

import android.content.Context;

/** A spinning wait with a title and a message. */
@SuppressWarnings("deprecation")
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getText(resId));
    }
}
