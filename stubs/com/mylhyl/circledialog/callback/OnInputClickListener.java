// Stand-in for the CircleDialog library's input button listener (see stubs/com/mylhyl/circledialog/CircleDialog.java).
package com.mylhyl.circledialog.callback;

import android.view.View;

public interface OnInputClickListener {
    /**
     * Gets the typed text; true dismisses the dialog.
     */
    boolean onClick(String text, View v);
}
