/*
 * Shows the soft keyboard for the sleep timer's minutes field when its dialog opens. onShow
 * focuses the field, then FocusRetryTask keeps asking MainActivity until the keyboard appears.
 */
package com.mivazo.radio.radios93fm;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

// Focuses the input and shows the keyboard when the dialog is shown
class DialogShowListener implements DialogInterface.OnShowListener {
    final MainActivity mainActivity;
    final EditText editText;
    final Handler handler;

    DialogShowListener(MainActivity activity, EditText text, Handler retryHandler) {
        mainActivity = activity;
        editText = text;
        handler = retryHandler;
    }
    @Override
    public void onShow(DialogInterface dialogInterface) {
        editText.requestFocus();
        // Focus is requested first so that the keyboard request targets the field.
        new FocusRetryTask(this).run();
    }
}
