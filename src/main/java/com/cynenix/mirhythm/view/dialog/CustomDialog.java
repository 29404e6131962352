/*
 * Builds app-styled dialogs. Builder collects the title, message, button texts and listeners, and
 * create inflates custom_dialog_layout, fills in the texts, shows each button only when its text
 * was set, and installs the layout as content. A button click only forwards the dialog and
 * BUTTON_POSITIVE or BUTTON_NEGATIVE to the given listener; nothing dismisses the dialog, so
 * listeners must do it.
 */
package com.cynenix.mirhythm.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cynenix.mirhythm.R;

/**
 * Alert dialog of the app: title, message and up to two buttons, built with Builder.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Setters return the builder for chaining; the title can only be set from a resource id, and
     * unset texts stay null.
     */
    public static class Builder {
        private Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder setTitle(int title) {
            // getText resolves a string resource and keeps any styling; an unknown id throws
            // Resources.NotFoundException.
            this.mTitle = mContext.getText(title);
            return this;
        }

        public Builder setMessage(int message) {
            this.mMessage = mContext.getText(message);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.mMessage = message;
            return this;
        }

        /**
         * With a null listener the button is still shown, but clicking it does nothing.
         */
        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            this.mPositiveText = mContext.getText(text);
            this.mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.mNegativeText = mContext.getText(text);
            this.mNegativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            // Final so the click listeners below can capture it and pass it back to callers.
            final CustomDialog dialog = new CustomDialog(mContext);
            // Must come before setContentView, because window features cannot be requested after
            // content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflated without a parent, so the root's layout parameters from XML are not applied.
            View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog_layout, null);

            ((TextView) layout.findViewById(R.id.custom_dialog_title)).setText(mTitle);
            ((TextView) layout.findViewById(R.id.custom_dialog_message)).setText(mMessage);

            Button positive = (Button) layout.findViewById(R.id.custom_dialog_positive);
            // Visibility depends only on the text, not on whether a listener was given.
            if (mPositiveText != null) {
                positive.setText(mPositiveText);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPositiveListener != null)
                            mPositiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            } else {
                positive.setVisibility(View.GONE);
            }

            Button negative = (Button) layout.findViewById(R.id.custom_dialog_negative);
            if (mNegativeText != null) {
                negative.setText(mNegativeText);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mNegativeListener != null)
                            mNegativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            } else {
                negative.setVisibility(View.GONE);
            }

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
