/*
 * Looks up stored avatar file paths and hashes in the avatars table, builds file paths for new
 * avatar images, and picks the folder they live in. getAvatarPath reads a row by nick and realm,
 * and composeAvatarPath names files inside getAvatarsDir. getAvatarsDir prefers an "avatars"
 * folder on external storage and otherwise uses the app's internal files folder. getMediaPath
 * separately turns a content Uri into a file path through MediaStore.
 */
package de.evrizo.im.util.avatars;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AvatarPathHelper {
	
	public static Pair<String, String> getAvatarPath(String nick, char realm) {
		return  getAvatarPath(nick, realm, null);
	}
	
	/**
	 * Returns the (path, hash) of the first matching row. It returns ("", "") when no row matches,
	 * when the query throws, or when a hash is given and differs. For example, stored "abc" with a
	 * given "abd" gives ("", ""), while a null hash returns the stored pair unchecked.
	 */
	public static Pair<String, String> getAvatarPath(String nick, char realm, String hash) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String path;
		String storedHash;
		String argsForQuery[] = new String[]{nick, String.valueOf(realm)};
		try {
			db = DBManager.openReadableDB();
			cursor = DBManager.rawQuery(db,
					"SELECT * FROM avatars where id=? AND tr=?", argsForQuery);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					int pathColumn = cursor.getColumnIndex("path");
					int hashColumn = cursor.getColumnIndex("hash");
					path = cursor.getString(pathColumn);
					storedHash = cursor.getString(hashColumn);
	                // a stored avatar with a different hash is outdated
	                if (hash != null && !hash.equals(storedHash)) 
	                	return new Pair<String, String>("", "");
					return new Pair<String, String>(path, storedHash);
					
				}
			}
		} catch (Exception e) {
			Logger.w("Get Avatar Err-33. ", e);
		} finally {
			if (cursor != null)
				cursor.close();
			DBManager.safeClose(db);
		}

		return new Pair<String, String>("", "");
	}
	
	/**
	 * Reads the DATA column through the active activity's managedQuery. It yields null for a null
	 * Uri, when no activity is active, when there are no rows, or when any exception is caught.
	 */
	public static String getMediaPath(Uri contentUri) {
		// just some safety built in 
        if( contentUri == null ) {
            return null;
        }
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
       
        try { 
        
        	Cursor cursor = null; 
            if(IMplusApp.getActiveActivity()!=null) {
            	cursor = IMplusApp.getActiveActivity().managedQuery(contentUri, proj, null, null, null);
            }
            
            if( cursor != null ){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if( cursor.moveToFirst() )
                {
                    res = cursor.getString(column_index);
                }
            }
        }
        catch(Exception e) {
        	Logger.w("can't get path for URI: " + contentUri);
        	
        }
        return res;

	}
	
	public static String composeAvatarPath(char realm, String nick) {
		return getAvatarsDir() + "/ava_" + realm + "_" + nick.hashCode() + ".png";
	}
	
	/**
	 * For size 1 this replaces the last four characters, the ".png" written by composeAvatarPath,
	 * so ".../ava_i_123.png" becomes ".../ava_i_123_big.png". Any other size, or an empty path,
	 * yields "".
	 */
	public static String modifyFilePath(int size, String path) {
		if (StringUtils.isEmpty(path))
			return "";
		if (size == 1) {
			return path.substring(0, path.length() - 4) + "_big.png";
		}
		return "";
	}
	
	
	public static File getAvatarsDir() {
		if (Utils.externalStorageAvailable()) {
			File gavatarsExternal = getAvatarsExternalDir();
			if (gavatarsExternal != null)
				return gavatarsExternal;
		}
		return IMplusApp.getInstance().getFilesDir();
	}
	
	public static File getAvatarsExternalDir() {
		String sdCard = Utils.getExternalStorageDir();
		if (StringUtils.isEmpty(sdCard))
			return null;
		File avatarsDir = new File(sdCard +"/avatars");
		// Creates the folder on first use, so callers can write into it directly.
		if (!avatarsDir.exists())
			avatarsDir.mkdir();
		return avatarsDir;
	}
}
