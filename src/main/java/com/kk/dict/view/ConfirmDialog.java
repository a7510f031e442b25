/*
 * Builds a two-button question dialog from string resources. Each button's text is kept until that
 * button's listener is set, and the button is then created with that text.
 */
package com.kk.dict.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** A yes/no question. Set each button's text before its listener. */
public class ConfirmDialog extends AlertDialog {
    private CharSequence negativeText;
    private CharSequence positiveText;

    public ConfirmDialog(Context context) {
        super(context);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getText(resId));
    }

    public void setNegativeText(int resId) {
        negativeText = getContext().getText(resId);
    }

    public void setPositiveText(int resId) {
        positiveText = getContext().getText(resId);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, negativeText, forward(listener));
    }

    public void setPositiveListener(View.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, positiveText, forward(listener));
    }

    /**
     * Adapts a view click listener to the dialog's button callback, passing the pressed button,
     * looked up by its which code, as the clicked view.
     */
    private DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(getButton(which));
            }
        };
    }
}
