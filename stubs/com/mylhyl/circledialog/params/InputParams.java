// Stand-in for the CircleDialog library's InputParams (see stubs/com/mylhyl/circledialog/CircleDialog.java).
package com.mylhyl.circledialog.params;

public class InputParams {
    /** A Typeface style such as Typeface.BOLD. */
    public int styleText;
    /** An InputType value. */
    public int inputType;
}
