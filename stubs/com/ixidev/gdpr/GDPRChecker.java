// Stand-in for the GDPR consent library (com.ixidev.gdpr), which no registry here serves. No
// consent form is shown here, so the user has agreed to no personalisation.
package com.ixidev.gdpr;

public class GDPRChecker {

    public enum Request {
        PERSONALIZED,
        NON_PERSONALIZED
    }

    public static Request getRequest() {
        return Request.NON_PERSONALIZED;
    }
}
