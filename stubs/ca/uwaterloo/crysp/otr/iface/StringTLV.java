/*
 * STAND-IN for ca.uwaterloo.crysp.otr.iface.StringTLV of the Java OTR library (CrySP), which no
 * registry serves: the text a received message carries for the user.
 */
package ca.uwaterloo.crysp.otr.iface;

public class StringTLV {

    /** The message text to show to the user. */
    public String msg;

    public StringTLV(String msg) {
        this.msg = msg;
    }
}
