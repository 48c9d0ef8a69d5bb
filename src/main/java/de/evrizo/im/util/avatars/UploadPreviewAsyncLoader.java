/*
 * Builds a preview bitmap for an upload. Image files are decoded directly, and voice files use the
 * theme's audio icon. The result is scaled down to fit the preview bounds while keeping its aspect
 * ratio. Other file types, failed decodes, or out-of-memory return a null image.
 */
package de.evrizo.im.util.avatars;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Message;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;

public class UploadPreviewAsyncLoader extends AsyncImageLoader<String> {

	@Override
	public ImageLoadResult getBitmap(String mpath) {
		try {
			Bitmap rawbmp = null;
			if (Utils.isImage(mpath)) {
				rawbmp = BitmapFactory.decodeFile(mpath);
			}
			else if (Utils.isVoice(mpath)) {
				rawbmp = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getUploadFile_AudioResourceId());
			}
			if (rawbmp != null) {
                float width = rawbmp.getWidth();
                float height = rawbmp.getHeight();
                float xScale = (float) Message.PREVIEW_WIDTH / width;
                float yScale = (float) Message.PREVIEW_HEIGHT / height;
                // Only the longer side is tested: tall images are limited by height and all others
                // by width, and smaller images keep their size. For example, a 200x400 image
                // scales by PREVIEW_HEIGHT/400, so its height becomes PREVIEW_HEIGHT and its width
                // half of that.
                if ( height > width){
                    if ((int) height > Message.PREVIEW_HEIGHT){
                        width *= yScale;
                        height = Message.PREVIEW_HEIGHT;
                    }
                }
                else
                {
                    if ((int) width > Message.PREVIEW_WIDTH)
                    {
                        width = Message.PREVIEW_WIDTH;
                        height *= xScale;
                    }
                }
			    
                // Math.max keeps very thin images from truncating to a zero dimension, which
                // createScaledBitmap would reject.
                rawbmp = Bitmap.createScaledBitmap(rawbmp, Math.max(1, (int)width), Math.max(1, (int)height), true);
                return new ImageLoadResult(new BitmapDrawable(rawbmp), null);
			}
		 }
		catch (OutOfMemoryError e) {
			Logger.e("UploadPreviewAsyncLoader.getBitmap() outOfMemoryError: " + mpath, e);
		}
		return new ImageLoadResult(null, null);
	}
}
