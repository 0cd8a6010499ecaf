/*
 * Ties the confirm button to the agree checkbox in onCreate. The listener field is set through
 * setClickListener and read only when confirm is clicked, so it can be set before or after show();
 * with no listener, a click on an enabled confirm does nothing.
 */
package com.jaltetix.m00.oscard.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.jaltetix.m00.oscard.R;

/**
 * 隱私權政策同意對話框 (dialog_privacy)。Confirm is enabled only while the agree checkbox is
 * checked, and then calls doConfirm("Y"); the caller dismisses the dialog. Cancel, Back or an
 * outside touch closes it without calling the listener.
 */
public class PrivacyDialog extends Dialog {
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm(String result);
    }

    public PrivacyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);

        CheckBox checkboxAgree = findViewById(R.id.checkboxAgree);
        Button btnConfirm = findViewById(R.id.btnConfirm);
        Button btnCancel = findViewById(R.id.btnCancel);

        // Confirm starts disabled at alpha 0.5 whatever the checkbox's initial state; only the
        // change listener below turns it on or off.
        btnConfirm.setEnabled(false);
        btnConfirm.setAlpha(0.5f);
        checkboxAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnConfirm.setEnabled(isChecked);
            btnConfirm.setAlpha(isChecked ? 1.0f : 0.5f);
        });
        btnConfirm.setOnClickListener(v -> {
            if (clickListenerInterface != null) {
                clickListenerInterface.doConfirm("Y");
            }
        });
        // Cancel dismisses the dialog itself, so the listener interface has no cancel method.
        btnCancel.setOnClickListener(v -> dismiss());
    }

    public void setClickListener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
}
