/*
 * STAND-IN for ru.wapstart.plus1.sdk.Plus1BannerView of the WapStart Plus1 ad SDK, which no
 * registry serves: the banner view WapStartCustomBanner shows. Plain stand-in: it never shows an
 * ad.
 */
package ru.wapstart.plus1.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class Plus1BannerView extends FrameLayout {

    public Plus1BannerView(Context context) {
        super(context);
    }

    public Plus1BannerView enableAnimationFromBottom() {
        return this;
    }
}
