// Stand-in for the CircleDialog library (com.mylhyl.circledialog), which no registry here serves:
// a builder for the app's dialogs, written from its callers. The dialog shows the title, the text,
// a progress text, an input with its hint, and the buttons with their labels.
package com.mylhyl.circledialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigInput;
import com.mylhyl.circledialog.callback.ConfigProgress;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.OnInputClickListener;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.InputParams;
import com.mylhyl.circledialog.params.ProgressParams;
import com.mylhyl.circledialog.params.TextParams;

public class CircleDialog {

    /**
     * A setter called after show() reaches the dialog on screen.
     */
    public static class Builder {
        private String title, text, progressText, inputHint, positive, negative;
        private View.OnClickListener onPositive, onNegative;
        private OnInputClickListener onPositiveInput;
        private ConfigButton configPositive;
        private ConfigText configText;
        private ConfigProgress configProgress;
        private ConfigInput configInput;
        private boolean cancelable = true, canceledOnTouchOutside = true, inputShowKeyboard;
        private float width = 0.9f;
        private int inputCounter;
        private DialogInterface.OnDismissListener onDismiss;
        private Shown shown;

        public Builder setTitle(String title) {
            this.title = title;
            return update();
        }

        public Builder setText(String text) {
            this.text = text;
            return update();
        }

        /** The share of the screen's width that the dialog takes. */
        public Builder setWidth(float width) {
            this.width = width;
            return update();
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return update();
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return update();
        }

        public Builder setPositive(String label, View.OnClickListener listener) {
            positive = label;
            onPositive = listener;
            return update();
        }

        public Builder setNegative(String label, View.OnClickListener listener) {
            negative = label;
            onNegative = listener;
            return update();
        }

        public Builder configPositive(ConfigButton config) {
            configPositive = config;
            return update();
        }

        public Builder configText(ConfigText config) {
            configText = config;
            return update();
        }

        public Builder setProgressText(String progressText) {
            this.progressText = progressText;
            return update();
        }

        /** Every style shows a spinning bar. */
        public Builder setProgressStyle(int style) {
            return update();
        }

        public Builder configProgress(ConfigProgress config) {
            configProgress = config;
            return update();
        }

        public Builder setInputHint(String hint) {
            inputHint = hint;
            return update();
        }

        public Builder setInputShowKeyboard(boolean show) {
            inputShowKeyboard = show;
            return update();
        }

        /** Emoji input is not told apart from other text. */
        public Builder setInputEmoji(boolean emoji) {
            return update();
        }

        /** The most characters the input takes. */
        public Builder setInputCounter(int max) {
            inputCounter = max;
            return update();
        }

        public Builder configInput(ConfigInput config) {
            configInput = config;
            return update();
        }

        /** The button hands the typed text to the listener, and dismisses when it returns true. */
        public Builder setPositiveInput(String label, OnInputClickListener listener) {
            positive = label;
            onPositiveInput = listener;
            return update();
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismiss = listener;
            return this;
        }

        public DialogFragment show(FragmentManager fragmentManager) {
            shown = new Shown();
            shown.builder = this;
            shown.showNow(fragmentManager, "CircleDialog");
            return shown;
        }

        /**
         * Each setter here redraws a dialog already on screen, whereas the library's Builder
         * leaves a shown dialog unchanged until refresh() is called on it.
         */
        private Builder update() {
            if (shown != null) shown.bind();
            return this;
        }
    }

    public static class Shown extends DialogFragment {
        Builder builder;
        private LinearLayout root;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog here is a plain white column of views with fixed padding, unlike the
            // library, which draws a styled dialog with rounded corners.
            Dialog dialog = new Dialog(requireContext());
            root = new LinearLayout(requireContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(48, 48, 48, 24);
            root.setBackgroundColor(Color.WHITE);
            dialog.setContentView(root);
            if (builder == null) {
                dismissAllowingStateLoss();
                return dialog;
            }
            setCancelable(builder.cancelable);
            dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
            bind();
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (getDialog() != null && builder != null) {
                getDialog().getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * builder.width),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (builder != null && builder.onDismiss != null) builder.onDismiss.onDismiss(dialog);
        }

        void bind() {
            if (root == null) return;
            Builder b = builder;
            root.removeAllViews();
            if (b.title != null) {
                TextView title = text(b.title, Color.BLACK, 20);
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            if (b.text != null) {
                TextParams params = new TextParams();
                params.textColor = Color.BLACK;
                params.textSize = 16;
                if (b.configText != null) b.configText.onConfig(params);
                text(b.text, params.textColor, params.textSize);
            }
            if (b.progressText != null) {
                root.addView(new ProgressBar(requireContext()));
                ProgressParams params = new ProgressParams();
                params.textColor = Color.BLACK;
                params.textSize = 16;
                if (b.configProgress != null) b.configProgress.onConfig(params);
                text(b.progressText, params.textColor, params.textSize);
            }
            EditText input = null;
            if (b.onPositiveInput != null) {
                input = new EditText(requireContext());
                input.setHint(b.inputHint);
                if (b.inputCounter > 0) input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(b.inputCounter)});
                InputParams params = new InputParams();
                if (b.configInput != null) b.configInput.onConfig(params);
                if (params.inputType != 0) input.setInputType(params.inputType);
                input.setTypeface(Typeface.DEFAULT, params.styleText);
                root.addView(input);
                if (b.inputShowKeyboard) input.requestFocus();
            }
            LinearLayout buttons = new LinearLayout(requireContext());
            buttons.setGravity(android.view.Gravity.END);
            root.addView(buttons);
            if (b.negative != null) {
                button(buttons, b.negative, Color.BLACK).setOnClickListener(v -> {
                    if (b.onNegative != null) b.onNegative.onClick(v);
                    dismissAllowingStateLoss();
                });
            }
            if (b.positive != null) {
                ButtonParams params = new ButtonParams();
                params.textColor = Color.BLUE;
                if (b.configPositive != null) b.configPositive.onConfig(params);
                final EditText typed = input;
                button(buttons, b.positive, params.textColor).setOnClickListener(v -> {
                    if (b.onPositiveInput != null) {
                        if (b.onPositiveInput.onClick(typed.getText().toString(), v)) dismissAllowingStateLoss();
                        return;
                    }
                    if (b.onPositive != null) b.onPositive.onClick(v);
                    dismissAllowingStateLoss();
                });
            }
        }

        private TextView text(String s, int color, int sizeSp) {
            TextView view = new TextView(requireContext());
            view.setText(s);
            view.setTextColor(color);
            view.setTextSize(sizeSp);
            root.addView(view);
            return view;
        }

        private Button button(LinearLayout row, String label, int color) {
            Button button = new Button(requireContext());
            button.setText(label);
            button.setTextColor(color);
            row.addView(button);
            return button;
        }
    }
}
