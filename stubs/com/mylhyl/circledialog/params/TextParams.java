// Stand-in for the CircleDialog library's TextParams (see stubs/com/mylhyl/circledialog/CircleDialog.java).
package com.mylhyl.circledialog.params;

public class TextParams {
    public int textColor;
    /** In sp. */
    public int textSize;
}
