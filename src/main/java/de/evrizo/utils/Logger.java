/*
 * Static logging calls with empty bodies, so each call here discards its tag, message and
 * throwable.
 */
package de.evrizo.utils;

public class Logger {

    public static void d(String tag, String message) {
    }

    public static void e(String message, Throwable ex) {
    }

    public static void i(String message) {
    }

    public static void v(String message) {
    }

    public static void w(String message) {
    }
}
