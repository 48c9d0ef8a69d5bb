/*
 * STAND-IN for com.MASTAdView.MASTAdLog of the MAST (mOcean) ad SDK, which no registry serves.
 * Plain stand-in: it logs nothing, whatever the level.
 */
package com.MASTAdView;

public class MASTAdLog {

    private MASTAdLog() {
    }

    public static void setDefaultLogLevel(int logLevel) {
    }
}
