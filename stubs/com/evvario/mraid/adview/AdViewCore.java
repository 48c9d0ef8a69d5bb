/*
 * STAND-IN for com.evvario.mraid.adview.AdViewCore of the MRAID ad view SDK, which no registry
 * serves: the base of AdView and the download listener (OnAdDownload) that MadsoneAdBanner and
 * MadsoneBanner implement. Plain stand-in: it loads no ad.
 */
package com.evvario.mraid.adview;

import android.content.Context;
import android.widget.FrameLayout;

public class AdViewCore extends FrameLayout {

    public AdViewCore(Context context) {
        super(context);
    }

    public interface OnAdDownload {

        void begin(AdView view);

        void end(AdView view);

        void error(AdView view, String message);

        void noad(AdView view);
    }
}
