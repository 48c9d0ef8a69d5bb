/*
 * STAND-IN for ru.wapstart.plus1.sdk.Plus1BannerAsker of the WapStart Plus1 ad SDK, which no
 * registry serves: it asks for a banner for a Plus1BannerView. Plain stand-in: it has none;
 * refreshBanner() reports LoadError.NoHaveBanner to the download listener, posted to the main
 * thread as an answer from the network would be.
 */
package ru.wapstart.plus1.sdk;

import android.os.Handler;
import android.os.Looper;

public class Plus1BannerAsker {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Plus1BannerDownloadListener mDownloadListener;

    public Plus1BannerAsker(Plus1BannerRequest request, Plus1BannerView view) {
    }

    public Plus1BannerAsker setDownloadListener(Plus1BannerDownloadListener listener) {
        mDownloadListener = listener;
        return this;
    }

    public Plus1BannerAsker disableAutoDetectLocation(boolean disable) {
        return this;
    }

    public void refreshBanner() {
        final Plus1BannerDownloadListener listener = mDownloadListener;
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBannerLoadFailed(Plus1BannerDownloadListener.LoadError.NoHaveBanner);
            }
        });
    }
}
