package org.eclipse.fenveren.standalone.utils;

/** Runs the licence check of VerifyEnsaasLicense; level turns 1 once a licensed part number verifies. */
public class VerifyWpLicense {
    public static int level = 0;

    public boolean verify() {
        VerifyEnsaasLicense.getInstance().verifyWithActiveInfo();
        return level > 0;
    }
}
