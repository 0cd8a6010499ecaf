package com.jaltetix.m00.oscard.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jaltetix.m00.oscard.R;

/**
 * 系統訊息對話框 (dialog_sysmsg)。It cannot be cancelled with Back or an outside touch; the buttons
 * only call the listener, and the caller dismisses the dialog.
 */
public class CustomDialog extends Dialog {
    private final String message;
    private final boolean showCancel;
    private final int layoutId;
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    /**
     * A message with a confirm button only.
     */
    public CustomDialog(Context context, String message) {
        this(context, message, false);
    }

    /**
     * showCancel true adds a cancel button beside the confirm button.
     */
    public CustomDialog(Context context, String message, boolean showCancel) {
        this(context, message, showCancel, R.layout.dialog_sysmsg);
    }

    /**
     * The same dialog on another layout with tvMessage, btnConfirm and btnCancel.
     */
    CustomDialog(Context context, String message, boolean showCancel, int layoutId) {
        super(context);
        this.message = message;
        this.showCancel = showCancel;
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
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
        if (showCancel) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(v -> {
                if (clickListenerInterface != null) {
                    clickListenerInterface.doCancel();
                }
            });
        }
    }

    /**
     * Callers set it right after show(); a click reads it at that moment.
     */
    public void setClickListener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
}
