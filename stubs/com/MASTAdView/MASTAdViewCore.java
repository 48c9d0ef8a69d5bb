/*
 * STAND-IN for com.MASTAdView.MASTAdViewCore of the MAST (mOcean) ad SDK, which no registry
 * serves: the base of MASTAdView and its download listener. Plain stand-in: it loads no ad;
 * update() reports that to the listener's error(), posted to the main thread as an answer from
 * the network would be.
 */
package com.MASTAdView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MASTAdViewCore extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MASTOnAdDownload mOnAdDownload;

    public MASTAdViewCore(Context context) {
        super(context);
    }

    public void setOnAdDownload(MASTOnAdDownload onAdDownload) {
        mOnAdDownload = onAdDownload;
    }

    /**
     * Requests an ad; the stand-in has none.
     */
    public void update() {
        final MASTOnAdDownload listener = mOnAdDownload;
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.error((MASTAdView) MASTAdViewCore.this, "no ad available");
            }
        });
    }

    public interface MASTOnAdDownload {

        void begin(MASTAdView adView);

        void end(MASTAdView adView);

        void error(MASTAdView adView, String error);
    }
}
