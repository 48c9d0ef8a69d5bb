/*
 * STAND-IN for com.evvario.mraid.adview.AdExpandListener of the MRAID ad view SDK, which no
 * registry serves: told when an ad view expands and closes. The stand-in views never expand.
 */
package com.evvario.mraid.adview;

public interface AdExpandListener {

    void onExpand();

    void onClose();
}
