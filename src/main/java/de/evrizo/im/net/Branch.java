/*
 * Returns the fixed branch tag "br(ANDROID-LITE) ", including its trailing space.
 */
package de.evrizo.im.net;

public class Branch {
    public static String getName() {
        final StringBuilder builder = new StringBuilder("br(");
        builder.append("ANDROID-LITE").append(") ");
        return builder.toString();
    }
}
