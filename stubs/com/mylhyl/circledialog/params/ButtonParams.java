// Stand-in for the CircleDialog library's ButtonParams (see stubs/com/mylhyl/circledialog/CircleDialog.java).
package com.mylhyl.circledialog.params;

public class ButtonParams {
    public int textColor;
}
