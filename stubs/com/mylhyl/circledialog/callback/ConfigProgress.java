// Stand-in for the CircleDialog library's ConfigProgress (see stubs/com/mylhyl/circledialog/CircleDialog.java).
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.ProgressParams;

public interface ConfigProgress {
    void onConfig(ProgressParams params);
}
