package de.evrizo.im.net.httpupload;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class HttpFileUploaderHelper {
    /**
     * Gets upload dir on external storage or on local storage if external storage is not availiable
     * 
     * @return dir for upload
     */
    public static File getUploadDir() {
        // Prefers an "upload" folder on external storage, created if absent. It falls back to the
        // app files dir when external storage is missing or its path is empty.
        if (Utils.externalStorageAvailable()) {
            File dir = getUploadExternalDir();
            if (dir != null) {
                return dir;
            }
        }
        return IMplusApp.getInstance().getFilesDir();
    }

    private static File getUploadExternalDir() {
        String sdDir = Utils.getExternalStorageDir();
        if (StringUtils.isEmpty(sdDir)) {
            return null;
        }
        File baseDir = new File(sdDir + "/upload");
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }
        return baseDir;
    }

    /**
     * Clears both places whichever one getUploadDir picks, and returns the sum of the two results.
     */
    public static int removeFiles() {
        // removing files from sd card and local storage
        return Utils.removeFilesFromDir(getUploadExternalDir(), null, null)
                + Utils.removeFilesFromDir(IMplusApp.getInstance().getFilesDir(), null, null);
    }
}
