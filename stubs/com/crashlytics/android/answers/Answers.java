/*
 * STAND-IN for com.crashlytics.android.answers.Answers of the Fabric Answers SDK, which no
 * registry serves. Plain stand-in: the kit IMplusApp hands to Fabric.with; logCustom sends
 * nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static Answers instance;

    public Answers() {
        synchronized (Answers.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    /**
     * @return the Answers kit that was made first (one is made on first use if none was)
     */
    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }
}
