// Stand-in for the CircleDialog library's ProgressParams (see stubs/com/mylhyl/circledialog/CircleDialog.java).
package com.mylhyl.circledialog.params;

public class ProgressParams {
    public int textColor;
    /** In sp. */
    public int textSize;
}
