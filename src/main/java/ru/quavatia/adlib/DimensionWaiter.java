/*
 * Background task started by AdView.init: it waits on the view's lock until onLayout reports
 * dimensions, then sets the banner size from the layout bounds, e.g. left 0 and right 320 give
 * bWidth 320. It then posts LoadUrlRunnable to the UI thread.
 */
package ru.quavatia.adlib;

import android.app.Activity;

class DimensionWaiter implements Runnable {
    final AdView adView;

    DimensionWaiter(AdView adview) {
        this.adView = adview;
    }

    public void run() {
        adView.logger("Check dimensions");
        synchronized (adView._lock) {
            try {
                // The loop guards against waking while haveDimensions is still false; an interrupt
                // breaks out early and continues with whatever bounds are stored.
                while (!adView.haveDimensions) {
                    adView._lock.wait();
                }
            } catch (InterruptedException e) {
                adView.logger("synchronized InterruptedException");
                e.printStackTrace();
            }
            adView.logger("_advPosition_: l:" + adView.left + " t:"
                    + adView.top + " r:" + adView.right + " b:" + adView.bottom);
            adView.bWidth = adView.right - adView.left;
            adView.bHeight = adView.bottom - adView.top;
            Activity activity = null;
            try {
                activity = (Activity) adView.getContext();
            } catch (Exception e) {
                adView.logger("Activity not found!");
            }
            if (activity != null) {
            	activity.runOnUiThread(new LoadUrlRunnable(this));
            }
        }
    }
}
