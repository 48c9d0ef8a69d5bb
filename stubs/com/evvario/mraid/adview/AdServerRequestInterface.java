/*
 * STAND-IN for com.evvario.mraid.adview.AdServerRequestInterface of the MRAID ad view SDK, which
 * no registry serves: what the project's AdServerRequest leaves to its subclasses, the ad server
 * address.
 */
package com.evvario.mraid.adview;

public interface AdServerRequestInterface {

    String getAdserverURL();
}
