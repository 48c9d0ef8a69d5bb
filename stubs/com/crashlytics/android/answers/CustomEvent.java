/*
 * STAND-IN for com.crashlytics.android.answers.CustomEvent of the Fabric Answers SDK, which no
 * registry serves: a named event with text attributes, for Answers.logCustom.
 */
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

public class CustomEvent {

    private final String eventName;
    private final Map<String, String> attributes = new HashMap<String, String>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
