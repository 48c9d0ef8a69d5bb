/*
 * STAND-IN for ru.wapstart.plus1.sdk.Plus1BannerDownloadListener of the WapStart Plus1 ad SDK,
 * which no registry serves: told whether a banner was loaded.
 */
package ru.wapstart.plus1.sdk;

public interface Plus1BannerDownloadListener {

    void onBannerLoaded();

    void onBannerLoadFailed(LoadError error);

    enum LoadError {
        NoHaveBanner
    }
}
