package com.mividor.mobile.hyperlocalad;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Animations of the banner switcher in HyperLocalAdView. A vertical flip turns a view about its
 * horizontal middle line: the outgoing banner folds to a line, the incoming one unfolds from it.
 * The caller sets durations and offsets.
 */
public class AnimationFactory {

	private AnimationFactory() {
	}

	public static Animation verticalFlipOut() {
		return new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
	}

	public static Animation verticalFlipIn() {
		return new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
	}
}
