/*
 * STAND-IN for com.google.android.vending.licensing.util.Base64DecoderException of the License
 * Verification Library, which no registry serves. Thrown by the stand-in util.Base64.
 */
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
