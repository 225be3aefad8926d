/*
 * Builds the alert's layout in code, without XML: a vertical column holding the title, the text
 * and a row with the two buttons. Texts are set through the setters after construction. A click
 * goes to the registered listener; without one, either button just dismisses the dialog.
 */
package com.sybetro.meetfun.nativeui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The app's two-button alert: a title, a text, and cancel and confirm buttons. */
public class QXAlertDialog extends Dialog {
    /**
     * With a listener set, the dialog does not close on its own, so each method has to dismiss it
     * if it should close.
     */
    public interface ButtonClickListener {
        void onCancel(QXAlertDialog dialog);

        void onConfirm(QXAlertDialog dialog);
    }

    private final TextView titleView;
    private final TextView contentView;
    private final Button cancelButton;
    private final Button confirmButton;
    private ButtonClickListener listener;

    public QXAlertDialog(Activity activity) {
        super(activity);
        // 16 dp converted to pixels: a density of 2.0 gives 32 px around the column, and the text
        // gets half of that above and below.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        titleView = new TextView(activity);
        titleView.setTextSize(18);
        contentView = new TextView(activity);
        contentView.setPadding(0, pad / 2, 0, pad / 2);
        LinearLayout buttons = new LinearLayout(activity);
        // Gravity.END pushes the buttons to the trailing edge, which is the right side in
        // left-to-right layouts.
        buttons.setGravity(Gravity.END);
        cancelButton = new Button(activity);
        confirmButton = new Button(activity);
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        root.addView(titleView);
        root.addView(contentView);
        root.addView(buttons);
        // MATCH_PARENT lets the column span the dialog's width, and WRAP_CONTENT keeps its height
        // to its content.
        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel(this);
            } else {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm(this);
            } else {
                dismiss();
            }
        });
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setContentText(String text) {
        contentView.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    /**
     * Passing null brings back the default of dismissing on either click.
     */
    public void setOnClickButtonListener(ButtonClickListener listener) {
        this.listener = listener;
    }
}
