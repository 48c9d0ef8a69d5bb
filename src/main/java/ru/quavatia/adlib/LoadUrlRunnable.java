/*
 * UI-thread task that loads the ad page once DimensionWaiter has sized the banner.
 */
package ru.quavatia.adlib;

class LoadUrlRunnable implements Runnable {

    final DimensionWaiter dimensionWaiter;

    public void run() {
        dimensionWaiter.adView.loadUrl();
    }

    LoadUrlRunnable(DimensionWaiter dimensionwaiter) {
        dimensionWaiter = dimensionwaiter;
    }
}
