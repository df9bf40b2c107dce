/*
 * Wraps the CircleDialog builder to show four kinds of dialog on the FragmentManager given at
 * construction: a dismissible message, a non-cancellable progress indicator, a confirm or cancel
 * prompt, and a masked text input. Each method creates a new builder, configures it and shows it.
 * It then stores both the builder and the returned DialogFragment in public fields, replacing
 * whatever the previous call left there. Code that must close a dialog itself, such as the loading
 * one, uses the dialogFragment field. Input callers read the typed value from inputDialogText once
 * their confirm Runnable runs.
 */
package dev.velsalio.lumawiptv.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigProgress;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.ProgressParams;
import com.mylhyl.circledialog.params.TextParams;

public class Dialog {
    /**
     * Builder of the most recent dialog; it is reassigned on every call.
     */
    public CircleDialog.Builder progressBuilder;
    /**
     * Handle on the last dialog shown. It is how code closes the dialog from alertLoading, since
     * the user cannot cancel that one.
     */
    public DialogFragment           dialogFragment;
    /**
     * Holds the text from the last confirmed input dialog; a cancelled input leaves it unchanged.
     */
    public String                   inputDialogText;
    public FragmentManager          fragmentManager;

    /**
     * Every dialog this instance builds is shown on this manager.
     */
    public Dialog(FragmentManager supportFragmentManager) {
        this.fragmentManager = supportFragmentManager;
    }

    // Alert Dialog
    public void alert(String text) {
        // The only button is the negative one labelled OK, and it has no click handler of its own.
        progressBuilder = new CircleDialog.Builder();
        progressBuilder
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .setWidth(0.75F)
                .setNegative("OK", null)
                .setText(text)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        // Black text at size 18, the same body styling every dialog here applies.
                        params.textColor = Color.BLACK;
                        params.textSize = 18;
                    }
                });
        dialogFragment = progressBuilder.show(fragmentManager);
    }

    public void alertLoading(String text) {
        progressBuilder = new CircleDialog.Builder();
        // Neither cancel nor outside taps close it, so the caller must dismiss it through
        // dialogFragment when the work ends.
        progressBuilder
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setWidth(0.5F)
                .setProgressText(text)
                .configProgress(new ConfigProgress() {
                    @Override
                    public void onConfig(ProgressParams params) {
                        params.textSize = 18;
                        params.textColor = Color.BLACK;
                    }
                })
                .setProgressStyle(1)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.BLACK;
                        params.textSize = 18;
                    }
                });
        dialogFragment = progressBuilder.show(fragmentManager);
    }

    // Alert Dialog
    public void alertWithOption(String title, String text, String positiveButton, View.OnClickListener onConfirm) {
        progressBuilder = new CircleDialog.Builder();
        // Cancel has no handler, while onConfirm is attached to the positive button labelled by
        // the caller.
        progressBuilder
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .setWidth(0.75F)
                .setNegative("Cancel", null)
                .setPositive(positiveButton, onConfirm)
                .setTitle(title)
                .setText(text)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.BLACK;
                        params.textSize = 18;
                    }
                });
        dialogFragment = progressBuilder.show(fragmentManager);
    }

    // InputDialog
    public void inputDialog(String inputDialogTitle,
                            String hint, int length,
                            String positiveLabel,
                            String negativeLabel,
                            final Runnable onConfirm,
                            final Runnable onCancel) {
        progressBuilder = new CircleDialog.Builder();
        // Non-cancellable, so the user leaves only through one of the two buttons, and each of
        // them runs a caller Runnable.
        progressBuilder
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setWidth(0.75F)
                .setTitle(inputDialogTitle)
                .setInputHint(hint)
                .setInputShowKeyboard(true)
                .setInputEmoji(false)
                .setInputCounter(length)
                .configInput(params -> {
                    params.styleText = Typeface.BOLD;
                    // Combines the text class with the password variation, so the typed characters
                    // are masked; the text is also shown bold.
                    params.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                })
                .setNegative(negativeLabel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCancel.run();
                    }
                })
                .setPositiveInput(positiveLabel, (String text, View v) -> {
                    // Stored before onConfirm runs because the Runnable takes no arguments; the
                    // callback reads the text back from inputDialogText.
                    inputDialogText = text;
                    onConfirm.run();
                    return true;
                })
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.BLACK;
                        params.textSize = 18;
                    }
                });
        dialogFragment = progressBuilder.show(fragmentManager);
    }
}
