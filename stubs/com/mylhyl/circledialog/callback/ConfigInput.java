// Stand-in for the CircleDialog library's ConfigInput (see stubs/com/mylhyl/circledialog/CircleDialog.java).
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.InputParams;

public interface ConfigInput {
    void onConfig(InputParams params);
}
