/*
 * STAND-IN for com.google.android.vending.licensing.util.Base64 of the License Verification
 * Library, which no registry serves. Its one caller, ImplusLicenseChecker, decodes with it a text
 * that the code keeps hidden; this stand-in decodes nothing and reports every input as
 * undecodable, so the licence check binds to no service and licenses nothing.
 */
package com.google.android.vending.licensing.util;

public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        throw new Base64DecoderException("the stand-in decodes nothing");
    }
}
