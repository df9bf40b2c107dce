// Stand-in for the OtpView library's listener (see stubs/com/mukesh/OtpView.java).
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
