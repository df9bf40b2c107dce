// Stand-in for the CircleDialog library's ConfigButton (see stubs/com/mylhyl/circledialog/CircleDialog.java).
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.ButtonParams;

public interface ConfigButton {
    void onConfig(ButtonParams params);
}
