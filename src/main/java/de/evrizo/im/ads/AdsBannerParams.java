/*
 * Holds what an ad banner needs to be shown: the target layout and its params, fade animations
 * with a duration, and the activity.
 */
package de.evrizo.im.ads;

import android.app.Activity;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class AdsBannerParams {

    public LinearLayout adsPlace;
    public LinearLayout.LayoutParams adsPlaceParams;

    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;
    public long fadeDuration;

    public Activity activity;
}
