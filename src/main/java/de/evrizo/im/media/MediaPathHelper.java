/*
 * Decides where downloaded media files go and deletes them. It prefers a "media" folder under
 * external storage and falls back to the app's internal files directory.
 */
package de.evrizo.im.media;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class MediaPathHelper
{

	public static String composeMediaPath(String filename)
	{
		// For the filename "abc" this gives "<dir>/media_abc.png".
		return getMediaDir() + "/media_" + filename + ".png";
	}

	public static File getMediaDir()
	{
		// Falls back to internal storage when external storage is unavailable or has no usable
		// directory.
		if (Utils.externalStorageAvailable())
		{
			File externalDir = getMediaExternalDir();
			if (externalDir != null)
			{
				return externalDir;
			}
		}
		return IMplusApp.getInstance().getFilesDir();
	}

	private static File getMediaExternalDir()
	{
		String extStorageDir = Utils.getExternalStorageDir();
		if (StringUtils.isEmpty(extStorageDir))
			return null;

		// The folder is created when missing, so callers get a directory path.
		File dir = new File(extStorageDir + "/media");
		if (!dir.exists())
		{
			dir.mkdir();
		}
		return dir;
	}

	public static int removeFiles()
	{
		int removed = 0;
		// The count is the sum over the external media folder and the internal files dir. Both are
		// filtered by the "media" prefix and ".png" suffix.
		removed += Utils.removeFilesFromDir(getMediaExternalDir(), "media", ".png");
		removed += Utils.removeFilesFromDir(IMplusApp.getInstance().getFilesDir(), "media", ".png");
		return removed;
	}
}
