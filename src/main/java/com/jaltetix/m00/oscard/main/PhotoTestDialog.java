package com.jaltetix.m00.oscard.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jaltetix.m00.oscard.R;

/**
 * 照片測試提示對話框 (dialog_phototest): the message, a button to the photo test and a cancel
 * button. The buttons only call the listener, and the caller dismisses the dialog.
 */
public class PhotoTestDialog extends Dialog {
    private final String message;
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    public PhotoTestDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_phototest);
        setCancelable(false);

        TextView tvMessage = findViewById(R.id.tvMessage);
        Button btnConfirm = findViewById(R.id.btnConfirm);
        Button btnCancel = findViewById(R.id.btnCancel);

        tvMessage.setText(message);
        btnConfirm.setOnClickListener(v -> {
            if (clickListenerInterface != null) {
                clickListenerInterface.doConfirm();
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
