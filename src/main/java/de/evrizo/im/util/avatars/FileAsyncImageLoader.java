/*
 * Decodes avatar image files by path for the async loader and rejects files that are missing,
 * cannot be decoded, or exceed the size limit. getBitmap first checks the bounds with
 * isBitmapSizeCorrect and deletes files that fail, then decodes the stream. On out-of-memory it
 * logs the memory state, may show compact-mode advice, and requests a GC at most once every ten
 * seconds. Each failure returns a result with a null image and a null hash.
 */
package de.evrizo.im.util.avatars;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileAsyncImageLoader extends AsyncImageLoader<String> {

	int mMaxImageSize;
	/**
	 * Static, so the ten-second GC limit, in milliseconds, is shared by all instances.
	 */
	private static long lastGCcall = 0;
	public FileAsyncImageLoader(int maxSize) {
		mMaxImageSize = maxSize;
	}

	@Override
	public ImageLoadResult getBitmap(String mpath) {
		FileInputStream fileInputStream = null;
		try {
			// Unreadable files also fail this check, so they are deleted as well as oversize ones.
			if (!isBitmapSizeCorrect(mpath)) {
				File corruptedfile = new File(mpath);
				if (corruptedfile.exists())
					corruptedfile.delete();
				return new ImageLoadResult(null, null);
			}
			fileInputStream = new FileInputStream(mpath);
			BitmapDrawable decodedImage = new BitmapDrawable (fileInputStream);
			return new ImageLoadResult(decodedImage, null);
		} catch (OutOfMemoryError e) {
		    Logger.w("OutOfMemory while loading avatar: path=" + mpath);
		    Logger.logMemoryState(IMplusApp.getUpTimeStr(), !SettingsManager.isCompactModeDisabled(), SettingsManager.needShowSmiles(), IMplusApp.getContactList() != null ? IMplusApp.getContactList().size() : null);
		    if (SettingsManager.isCompactModeDisabled()) {
		        UIUtils.showOutOfMemoryAdviceIfNeeded(IMplusApp.getInstance().getResources().getString(R.string.out_of_memory_advice_enable_compact_mode));
		    }

		    // For example, with the last call at 5,000 ms and now 12,000 ms, the gap is 7,000,
		    // which is not over 10,000, so no GC runs.
		    if (System.currentTimeMillis() - lastGCcall > 10000l) {
		      System.gc();
		      lastGCcall = System.currentTimeMillis();
		    }
		} catch (Exception e) {
			Logger.w("avatar not found for path: " + mpath);
		}finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {}
			}
		}
		return new ImageLoadResult(null, null);
	}

	
	/**
	 * Decodes only the bounds. An outWidth of -1 means decoding failed. The result is true only
	 * when both sides are at most mMaxImageSize, so with a maximum of 96 a 100x80 image fails.
	 */
	private boolean isBitmapSizeCorrect(String path) {
		File file = new File(path);
        if (!file.exists())
        	return false;
        BitmapFactory.Options bOptions = new BitmapFactory.Options();
        bOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bOptions);
        if (bOptions.outWidth != -1) {
            if ((bOptions.outWidth > mMaxImageSize) || (bOptions.outHeight > mMaxImageSize)) {
            	Logger.w("!!! Incorrect image size; " + "path: " + path + "; width: " + bOptions.outWidth + "; height: " + bOptions.outHeight);
                return false;
            }
            return true;
        }
        return false;
        
	}
}
