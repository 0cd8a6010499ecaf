/*
 * Asks for the password in a dialog that Back and outside touches cannot close. Both buttons
 * report only through the listener set by setClickListener, so with no listener neither button
 * does anything and the dialog stays open.
 */
package com.jaltetix.m00.oscard.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.jaltetix.m00.oscard.R;

/**
 * 驗證密碼對話框 (dialog_verifyaccount)。Confirm hands the typed password, trimmed as the login
 * screen trims it, to the listener; the caller dismisses the dialog.
 */
public class VerifyDialog extends Dialog {
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm(String password);

        void doCancel();
    }

    public VerifyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verifyaccount);
        // Without this, Back or an outside touch would close the dialog without calling doCancel.
        setCancelable(false);

        EditText etPassword = findViewById(R.id.etPassword);
        Button btnConfirm = findViewById(R.id.btnConfirm);
        Button btnCancel = findViewById(R.id.btnCancel);

        btnConfirm.setOnClickListener(v -> {
            if (clickListenerInterface != null) {
                // The field is read at click time, and an empty or all-space field gives "".
                clickListenerInterface.doConfirm(etPassword.getText().toString().trim());
            }
        });
        btnCancel.setOnClickListener(v -> {
            if (clickListenerInterface != null) {
                clickListenerInterface.doCancel();
            }
        });
    }

    public void setClickListener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
}
