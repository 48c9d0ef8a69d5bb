/*
 * STAND-IN for com.evvario.mraid.adview.AdView of the MRAID ad view SDK, which no registry
 * serves; the app names it only in AdViewCore.OnAdDownload. Plain stand-in: it loads no ad.
 */
package com.evvario.mraid.adview;

import android.content.Context;

public class AdView extends AdViewCore {

    public AdView(Context context) {
        super(context);
    }
}
