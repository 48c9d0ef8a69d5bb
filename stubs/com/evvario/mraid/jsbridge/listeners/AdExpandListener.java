/*
 * STAND-IN for com.evvario.mraid.jsbridge.listeners.AdExpandListener of the MRAID ad view SDK,
 * which no registry serves: told when an ad view expands and closes. The stand-in views never
 * expand.
 */
package com.evvario.mraid.jsbridge.listeners;

public interface AdExpandListener {

    void onExpand();

    void onClose();
}
