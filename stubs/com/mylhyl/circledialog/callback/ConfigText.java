// Stand-in for the CircleDialog library's ConfigText (see stubs/com/mylhyl/circledialog/CircleDialog.java).
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.TextParams;

public interface ConfigText {
    void onConfig(TextParams params);
}
