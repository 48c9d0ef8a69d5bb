/*
 * Builds a message's media preview view from MediaData. The view has a fixed-size preview bitmap
 * that, when tapped, opens the media URL in an ACTION_VIEW activity. It also shows either a
 * spinning loading icon or a text, depending on the data's loading and failed flags. createView
 * picks the Arabic or the default layout by device language, tags it with the URL, and hands it to
 * setMediaViewFields, which also works on views inflated elsewhere.
 */
package de.evrizo.im.media.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaData;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class MediaView {

    private MediaData mData;

    /**
     * Density-scaled pixel size, truncated by the cast; at density 2.0 this gives 240 by 180.
     */
    private static final int WIDTH = (int) (120 * IMplusApp.RESDENSITY);
    private static final int HEIGHT = (int) (90 * IMplusApp.RESDENSITY);

    /**
     * A single Animation instance is shared by every loading icon this class drives.
     */
    private static final Animation mAnimation = AnimationUtils.loadAnimation(IMplusApp.getInstance(), R.anim.ver4_rotate_icon);
    private static final LayoutInflater inflater = ThemeUtils.getInflater(IMplusApp.getInstance());

    public MediaView(MediaData data) {
        this.mData = data;
    }

    /**
     * create media data view and set its fields and preview bitmap
     */
    public View createView() {
        View v;
        if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
            v = inflater.inflate(R.layout.ver6_message_media_preview_arabic, null);
        } else {
            v = inflater.inflate(R.layout.ver6_message_media_preview, null);
        }
        // The URL tag lets callers find the view belonging to a given media item.
        v.setTag(mData.getUrl());

        setMediaViewFields(v, mData);

        return v;
    }

    public static void setMediaViewFields(View v, final MediaData data) {
        Bitmap bitmap = data.getBitmap();

        ImageView previewView = (ImageView) v.findViewById(R.id.message_media_preview);
        // A layout without the preview ImageView is left untouched, including its texts and icon.
        if (previewView == null) {
            return;
        }

        previewView.getLayoutParams().width = WIDTH;
        previewView.getLayoutParams().height = HEIGHT;
        previewView.setImageBitmap(bitmap);

        previewView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A null or empty URL makes the click do nothing.
                if (StringUtils.isNotEmpty(data.getUrl())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(data.getUrl()));
                    IMplusApp.getActiveActivity().startActivity(intent);
                }
            }
        });

        ImageView loadIcon = (ImageView) v.findViewById(R.id.media_anim_icon);
        // Loading and failed states show the title in the status text view; a finished item hides
        // that view and shows the title in the title view instead.
        if (data.isLoading()) {
            setLoadingAnimation(loadIcon);
            ((TextView) v.findViewById(R.id.media_text_view)).setText(data.getTitle());
        } else {
            stopLoadingAnimation(loadIcon);

            if (data.isFailed()) {
                ((TextView) v.findViewById(R.id.media_text_view)).setText(data.getTitle());
            } else {
                v.findViewById(R.id.media_text_view).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.message_media_title_view)).setText(data.getTitle());
            }
        }
    }

    private static void stopLoadingAnimation(final ImageView icon) {
        if (icon == null) return;

        icon.clearAnimation();
        icon.setVisibility(View.GONE);
    }

    private static void setLoadingAnimation(final ImageView icon) {
        if (icon == null) return;

        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.connecting);
        // setAnimation only attaches the animation, so start is posted to IMplusApp.mHandler's
        // queue.
        icon.setAnimation(mAnimation);

        class StartAnimation implements Runnable {
            public void run() {
                Animation anim = icon.getAnimation();
                // Checks for null because the animation may have been cleared before the posted
                // runnable runs.
                if (anim != null) {
                    anim.start();
                }
            }
        }
        StartAnimation anim = new StartAnimation();
        IMplusApp.mHandler.post(anim);
    }
}
