package com.jaltetix.m00.oscard.main;

import android.content.Context;

import com.jaltetix.m00.oscard.R;

/**
 * 照片測試提示對話框 (dialog_phototest): the message, a button to the photo test and a cancel
 * button. The buttons only call the listener, and the caller dismisses the dialog.
 */
public class PhotoTestDialog extends CustomDialog {

    public interface ClickListenerInterface extends CustomDialog.ClickListenerInterface {
    }

    public PhotoTestDialog(Context context, String message) {
        super(context, message, true, R.layout.dialog_phototest);
    }
}
