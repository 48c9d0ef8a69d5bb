package de.evrizo.im.util.avatars;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.AvatarUploader;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.xmpp.XMPPRoom;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * Class to manage application contact avatars.
 */
public class AvatarManager {
    /**
     *  Constant referring from avatar view image sizes perspective. The main goal is to have portable dimension for avatars on
     *  different screen densities.
     */
    public static final int AVATAR_W_H = (int) (1.5f * 32f * IMplusApp.RESDENSITY);

    /** Constant defining default avatar resource. */
    public final static BitmapDrawable AVATAR_DEF = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(),
                                                                                                   ThemeUtils.getDefaultAvatar()));

    /** Constant defining default blocked avatar resource. */
    public final static BitmapDrawable AVATAR_BLOCKED = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(),
                                                                                                        ThemeUtils.getDefaultBlockedAvatar()));

    /**
     *  Constant referring from avatar view image sizes perspective. The main goal is to have portable dimension for avatars on
     *  different screen densities.
     */
    public final static int AVATAR_W_H_BIG = (int) (120f * IMplusApp.RESDENSITY);

    /** Constant defining default big avatar resource. */
    public final static BitmapDrawable AVATAR_DEF_BIG = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(),
                                                                                                       ThemeUtils.getDefaultBigAvatar()));

    /** A singleton instance of the AvatarManager. */
    private static final AvatarManager instance = new AvatarManager();

    /** The file path used for the cropped avatar upload. */
    private String mediaFilePathCrop = null;

    /** Single-thread executor for avatar uploads. */
    private ExecutorService queue = null;

    /** Storage of loaded images. */
    private static final CachedImageStorage mImagesStorage = new CachedImageStorage(100);

    /** Image loaders from file system images. */
    private static final FileAsyncImageLoader mFileImageLoaderMedium = new FileAsyncImageLoader(AVATAR_W_H);
    /**
     * AVATAR_W_H is 48 dp and AVATAR_W_H_BIG is 120 dp. At density 2.0 they come to 96 and 240
     * pixels.
     */
    private static final FileAsyncImageLoader mFileImageLoaderBig = new FileAsyncImageLoader(AVATAR_W_H_BIG);

    /** Image loaders for beep avatars. */
    private static final BeepAsyncImageLoader mBeepImageLoaderList = new BeepAsyncImageLoader(AVATAR_DEF);
    /**
     * The two beep loaders differ only in the default drawable passed in. The list loader gets the
     * small one and the info loader the big one.
     */
    private static final BeepAsyncImageLoader mBeepImageLoaderInfo = new BeepAsyncImageLoader(AVATAR_DEF_BIG);

    /** Image loader for load preview for upload media. */
    private static final UploadPreviewAsyncLoader mUploadPreviewAsyncLoader = new UploadPreviewAsyncLoader();

    // private singleton constructor
    private AvatarManager() {
        // The constructor runs during class initialisation, when the static field instance is
        // assigned. mImagesStorage and the loaders are declared after it and are still null at
        // that point, so nothing reached from here may touch them.
        queue = Executors.newSingleThreadExecutor();
        initAvatarDB();
    }

    // public static method to get a singleton instance
    public static AvatarManager getInstance() {
        return instance;
    }

    // variable for keep temp transport id, to create avatar descriptor
    private char uploadAvatarTransport;

    // variable for keep temp login name, to create avatar descriptor
    private String uploadAvatarLogin;

    // handles the avatar context menu: camera, gallery or removal
    public void manageAvatarClick(Object holdFragment, MenuItem item, char transport, String login, boolean isDisabled, String menuVisibility) {
        // Transport and login are stored before the disabled and offline checks.
        // createAvatarDescriptor reads these fields later, after the activity result or the
        // removal dialog, so a click for another account overwrites them.
        uploadAvatarTransport = transport;
        uploadAvatarLogin = login;
        if (isDisabled) {
            Toast.makeText(IMplusApp.getActiveActivity(), R.string.enable_account_notification, Toast.LENGTH_SHORT).show();
            return;
        }
        // if account is offline
        else if ((IMplusApp.getTransport() != null)
                        && (IMplusApp.getTransport().getCurrentStatus(uploadAvatarTransport, uploadAvatarLogin) == 6)) {
            Toast.makeText(IMplusApp.getActiveActivity(), R.string.connect_account_notification, Toast.LENGTH_SHORT).show();
            return;
        }

        Logger.d("Get Avatar for: " + uploadAvatarTransport + ", " + uploadAvatarLogin);

        // depending on selected option - open specified component
        switch (item.getItemId()) {
            case de.evrizo.impluslite.R.id.menuContextManageAvatar_Camera:
                Logger.i("Get Avatar from Camera item clicked");
                try {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    boolean mExternalStorageAvailable = StringUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED);

                    if (mExternalStorageAvailable) {
                        Time now = new Time();
                        now.setToNow();
                        // The file name is an RFC 2445 timestamp with seconds resolution, so two
                        // captures in the same second share a file.
                        String time = now.format2445();
                        String path = Utils.combinePath(Utils.getExternalStorageDir(), "files", time + ".jpg");
                        File cameraPicture = new File(path);
                        try {
                            // If the file cannot be created, the error is logged and the same path
                            // is still handed to the camera.
                            if (!cameraPicture.exists()) {
                                cameraPicture.getParentFile().mkdirs();
                                cameraPicture.createNewFile();
                            }
                        } catch (IOException e) {
                            Logger.e("Take picture file creation for avatar error", e);
                        }

                        // The path is kept in settings rather than in a field, and
                        // processMediaResult reads it back for request code 3.
                        SettingsManager.setStringProperty("avatar_tmp_file", cameraPicture.getAbsolutePath());
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraPicture));

                        // request code 3: camera picture
                        if (holdFragment instanceof ListFragment) {
                            IMplusApp.intentCall = true;
                            ((ListFragment) holdFragment).startActivityForResult(cameraIntent, 3);
                        } else if (holdFragment instanceof Activity) {
                            IMplusApp.intentCall = true;
                            ((Activity) holdFragment).startActivityForResult(cameraIntent, 3);
                        } else {
                            Logger.e("AvatarManager unknow object type.");
                        }
                    } else if ((MainActivity.getInstance() != null) && (MainActivity.getInstance().isFinishing() == false)) {
                        new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "SD card required alert")
                                .setNeutralButton(IMplusApp.getActiveActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UIUtils.safeDialogCancel(dialog);
                                    }
                                }).
                                setMessage(R.string.sdcard_required).
                                setCancelable(true).show();
                    }
                } catch (ActivityNotFoundException e) {
                    // show info alert
                    IMplusApp.intentCall = false;
                    IMplusApp.getInstance().displayInfoAlert(
                            IMplusApp.getActiveActivity().getString(R.string.cant_start_activity),
                            null);
                    Logger.d("Activity not found: take photo for Avatar");
                }
                break;
            case de.evrizo.impluslite.R.id.menuContextManageAvatar_Gallery:
                Logger.i("Get Avatar from Gallery item clicked");
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // request code 2: gallery image
                    if (holdFragment instanceof ListFragment) {
                        IMplusApp.intentCall = true;
                        ((ListFragment) holdFragment).startActivityForResult(galleryIntent, 2);
                    } else if (holdFragment instanceof Activity) {
                        IMplusApp.intentCall = true;
                        ((Activity) holdFragment).startActivityForResult(galleryIntent, 2);
                    } else {
                        Logger.e("AvatarManager unknow object type.");
                    }
                } catch (Throwable t) {
                    // show info alert
                    IMplusApp.intentCall = false;
                    Logger.e("Image Gallery not found", t);
                    IMplusApp.getInstance().displayInfoAlert(
                            IMplusApp.getActiveActivity().getString(R.string.cant_start_activity),
                            null);
                }
                break;
            case de.evrizo.impluslite.R.id.menuContextManageAvatar_Remove:
                Logger.i("Remove Avatar item clicked");
                // ignore click if avatar remove is unsupported
                TransportManager poster = IMplusApp.getTransport();
                // Removal is refused only when a descriptor exists and says it is unsupported. A
                // missing transport or descriptor lets the dialog open.
                if ((poster != null) && (poster.getDescriptor(uploadAvatarTransport, uploadAvatarLogin) != null)
                        && (!poster.getDescriptor(uploadAvatarTransport, uploadAvatarLogin).isSupportAvatarRemove())) {
                    Toast.makeText(IMplusApp.getActiveActivity(), R.string.remove_avatar_unsupport_notification, Toast.LENGTH_SHORT).show();
                    return;
                }
                new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Remove avatar")
                        .setMessage(R.string.remove_avatar_notification)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                createAvatarDescriptor(null, null, true);
                            }
                        }).
                        setNegativeButton(R.string.no, null).show();
                break;
        }
    }

    /**
     *  Implementation of the onActivityResult function of the MainActivity.
     *
     *  @param requestCode A code of the request
     *  @param data Data from intent
     *  @param listenerActivity Current active MainActivity
     */
    public void processMediaResult(int requestCode, Intent data, Activity listenerActivity) {
        String mediaFilePath = "";
        if (requestCode == 3) {
            // The camera path is read once and cleared right away, so a later result cannot reuse
            // a stale file.
            mediaFilePath = SettingsManager.getStringProperty("avatar_tmp_file", null);
            SettingsManager.setStringProperty("avatar_tmp_file", null);
        } else {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }
            // The fallback order is the resolved media path, then the raw URI path, then "". An
            // empty path fails the extension check below and shows the unsupported-file toast.
            mediaFilePath = AvatarPathHelper.getMediaPath(uri);

            if (mediaFilePath == null) {
                mediaFilePath = (uri != null) ? uri.getPath() : "";
                if (mediaFilePath == null) mediaFilePath = "";
            }
        }

        Logger.d("Media result, path: " + mediaFilePath);
        // The extension match is case-sensitive, so ".JPG" or ".PNG" is rejected. Any request code
        // other than 3 is handled as a gallery result.
        if ((mediaFilePath != null)
                && (mediaFilePath.endsWith(".png")
                        || mediaFilePath.endsWith(".jpg")
                        || mediaFilePath.endsWith(".jpeg")
                        || mediaFilePath.endsWith(".gif"))) {
            createAvatarDescriptor(mediaFilePath, null, false);
        } else {
            if (IMplusApp.getActiveActivity() != null) {
                Toast toast = Toast.makeText(IMplusApp.getActiveActivity(),
                        IMplusApp.getInstance().getResources().getString(R.string.unsupported_media_file),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Try to create avatar descriptor from bitmap or file path and queue avatar upload.
     *
     * @param mediaFilePath path of the image file, or null when removing the avatar
     * @param bitmap optional bitmap attached to the descriptor
     * @param deleteAvatar whether the avatar is to be removed
     */
    private void createAvatarDescriptor(String mediaFilePath, Bitmap bitmap, boolean deleteAvatar) {
        // add elements to file descriptor
        HttpFileDescriptor uploadDesc = null;
        TransportManager poster = IMplusApp.getTransport();
        // Without a transport manager or poster, nothing is queued and the user is not told.
        if ((poster != null) && (poster.getPoster() != null)) {
            // try to create descriptor only if file or avatar deletion
            if (mediaFilePath != null) {
                uploadDesc = new HttpFileDescriptor();
                uploadDesc.filePath = mediaFilePath;
                // The file name is the last path segment, so "/x/files/a.jpg" becomes "a.jpg". An
                // empty segment falls back to "unknown".
                uploadDesc.fileName = new Uri.Builder().scheme("file").encodedPath(mediaFilePath).build().getLastPathSegment();
                uploadDesc.fileName = uploadDesc.fileName != null ? uploadDesc.fileName : "unknown";
                // File.length() gives 0 for a file that does not exist.
                uploadDesc.fileSize = new File(mediaFilePath).length();
                uploadDesc.dialogKey = null;
                if (bitmap != null) {
                    uploadDesc.bitmap = bitmap;
                }
            } else if (!deleteAvatar) {
                Logger.d("AvatarManager createAvatarDescriptor uploadDesc is NULL");
                return;
            }
            String sessionID = poster.getPoster().getSessionID();

            AvatarUploader ap = new AvatarUploader(SettingsManager.getLastHostConnected(), sessionID, uploadAvatarTransport, uploadAvatarLogin,
                    uploadDesc, UploadDetailsActivity.getListener(queue), deleteAvatar);
            // Uploads run one at a time, in the order they were submitted, on the single-thread
            // queue.
            queue.execute(ap);
        }
    }

    /** Initialization of the Avatars database table. */
    private void initAvatarDB() {
        try {
            // A failure is only logged, so building the singleton never fails because of the
            // avatars table.
            IMplusApp.getMigrationHelper().execute(null, "AvatarManager", 2);
        } catch (Exception e) {
            Logger.e("Create avatars table error.", e);
        }
    }

    /**
     *  Whether client has saved avatar or not?
     *
     *  @param id Клиент
     *  @param trans Транспорт, котрый ему соответствует
     *  @param plogin Логин который так же указывает на транспорт
     *  @return {@code true} если имеет {@code false} в противном случае
     */
    public static boolean hasAvatar(String id, char trans, String plogin) {
        // The first element of the pair is the path, and a non-empty path means an avatar is
        // stored.
        return StringUtils.isNotEmpty(AvatarPathHelper.getAvatarPath(id, trans, plogin).first);
    }

    /**
     *  As we don't mount/unmount SDCard to filesystem in some cases we need to cleanup database entries of avatars from external storage.
     */
    public static void prepareAvatarManagerAsync() {
        // This returns at once. The cleanup runs on its own thread and only when external storage
        // is unavailable.
        Thread t = new Thread("prepearing-AvatarNamager") {
            public void run() {
                Logger.d("prepearing AvatarNamager");
                // cleanup all avatars from external storage, if it is not available
                if (!Utils.externalStorageAvailable()) {
                    SQLiteDatabase db = null;
                    try {
                        db = DBManager.openWritableDB();
                        StringBuilder sb = new StringBuilder();
                        sb.append("DELETE FROM avatars WHERE storage=");
                        // appendValueToSql writes true as 1, so the rows with storage=1 are the
                        // ones removed.
                        DatabaseUtils.appendValueToSql(sb, true);
                        DBManager.execSQL(db, sb.toString());
                    } catch (SQLException e) {
                        Logger.e("clearExternalStorageAvatarsDB ", e);
                    } finally {
                        DBManager.safeClose(db);
                    }
                }
            }
        };
        t.start();
    }

    /**
     *  Remove avatar from the file system and database.
     *
     *  @param myLogin Логин моего аккаунта
     *  @param selectedID Имя контакта
     *  @param selectedTransport Транспорт
     */
    public static void removeAvatar(String myLogin, String selectedID, char selectedTransport) {
        // Nothing is removed for a null id or for transport '?'.
        if (selectedID == null || selectedTransport == '?') {
            return;
        }
        String filePath = AvatarPathHelper.composeAvatarPath(selectedTransport, selectedID);
        File f = new File(filePath);
        if (f.exists()) {
            // The result of delete is ignored. Listeners and the database row are updated even if
            // the file stays.
            f.delete();
        }

        Vector<NetListener> listeners = IMplusApp.getTransport().getListenersCopy();
        // Remove Own avatar
        if (StringUtils.equalsIgnoreCase(myLogin, selectedID)) {
            TransportDescriptor transportDesc = IMplusApp.getTransport().getDescriptor(selectedTransport, myLogin);
            if (transportDesc != null) {
                transportDesc.setAvatarPathAndCacheAvatar(null);
            }

            for (NetListener l: listeners) {
                l.transportAvatarUpdated(selectedTransport, myLogin);
            }
        }
        // Remove others avatars
        else {
            String cleKey = ContactListElement.getCLEKey(selectedTransport, selectedID, myLogin);
            ContactListElement cle = IMplusApp.getContactList().getElement(cleKey);
            // For a contact that is not in the contact list, no listener is notified, but the file
            // and the row are still removed.
            if (cle != null) {
                int lCount = listeners.size();
                for (int i = 0; i < lCount; i++) {
                    listeners.elementAt(i).avatarUpdated(cle, null);
                }
            }
        }
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM avatars WHERE id=");
            // appendValueToSql quotes and escapes both values. Rows match on id and tr only, so
            // every row for that id on this transport goes, whichever account it belongs to.
            DatabaseUtils.appendValueToSql(sb, selectedID);
            sb.append(" AND tr=");
            DatabaseUtils.appendValueToSql(sb, selectedTransport);
            DBManager.execSQL(db, sb.toString());
        } catch (SQLException e) {
            Logger.w("Remove Avatar Err-37. ", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     *  Remove all avatar records from the database.
     */
    public static void removeAllAvatarsFromDB() {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            // A null where clause deletes every row in the table.
            DBManager.delete(db, "avatars", null, null);
        } catch (SQLException e) {
            Logger.w("Remove Avatars Err-37. ", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     *  Get avatars storage directory files.
     *
     *  @param dir Directory to list
     */
    private static File[] getAvatarsFiles(File dir) {
        if (dir != null && dir.exists()) {
            return dir.listFiles(new FilenameFilter() {
                                     @Override
                                     public boolean accept(File dir, String filename) {
                                         // Only files whose names start with "ava_" are listed, so
                                         // other files in the same directory are left alone. The
                                         // method returns null when dir is null or missing.
                                         return filename.startsWith("ava_");
                                     }
                                 });
        }
        return null;
    }

    /**
     *  Remove all avatars from filesystem.
     *
     *  @return Размер в байтах
     */
    public static long removeAllAvatarsFromFilesystem() {
        List<File> filesSet = new ArrayList<File>();
        File[] internalStorageFiles = getAvatarsFiles(IMplusApp.getInstance().getFilesDir());
        if (internalStorageFiles != null) {
            filesSet.addAll(Arrays.asList(internalStorageFiles));
        }
        File[] externalStorageFiles = getAvatarsFiles(AvatarPathHelper.getAvatarsExternalDir());
        if (externalStorageFiles != null) {
            filesSet.addAll(Arrays.asList(externalStorageFiles));
        }
        long totalDeletedSize = 0;
        for (int i = 0; i < filesSet.size(); i++) {
            File fileToDelete = filesSet.get(i);
            long fileSize = fileToDelete.length();
            totalDeletedSize += fileSize;
            if (!fileToDelete.delete()) {
                Logger.w("Unable to remove avatar: " + fileToDelete.getName());
                // A failed delete takes its size back out, so the total counts only freed bytes.
                // For files of 2000 and 3000 bytes where the second fails, the result is 2000.
                totalDeletedSize -= fileSize;
            }
        }
        Logger.i("All avatars removed");
        return totalDeletedSize;
    }

    /**
     * Use to get contact avatar path, we need load if all for CL. Each transport must have own avatars file
     * <p/>
     * IMPORTANT: Executes DB request. DO NOT USE BLINDLY
     *
     * @param cles   List with myLogin name contactlist
     * @param transp transport id
     */
    public void fillAvatarPaths(Collection<ContactListElement> cles, char transp) {
        // For null or empty input there is no database access, and no element is reset.
        if (cles == null || cles.isEmpty()) {
            return;
        }
        // 1. Index elements by ID
        Hashtable<String, ContactListElement> ht = new Hashtable<String, ContactListElement>(cles.size(), 1.0F);

        for (ContactListElement cle : cles) {
            if (cle != null && cle.getID() != null) {
                // For a duplicate id the first element is indexed. Every element is still reset,
                // so later duplicates keep "" as their path and hash.
                if (!ht.containsKey(cle.getID())) {
                    ht.put(cle.getID(), cle);
                }
                // set defaule values
                cle.setAvatarPath("");
                cle.setAvatarHash("");
            }
        }

        String selection = "SELECT * FROM avatars where tr=?";
        String[] selectionArgs = new String[]{String.valueOf(transp)};

        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = DBManager.openReadableDB();
            c = DBManager.rawQuery(db, selection, selectionArgs);
            if (c != null && c.moveToFirst()) {
                int idc = c.getColumnIndex("id");
                int pat = c.getColumnIndex("path");
                int con = c.getColumnIndex("hash");

                do {
                    String id = c.getString(idc);
                    ContactListElement cle = ht.get(id);
                    if (cle != null) {
                        String path = c.getString(pat);
                        String hash = c.getString(con);

                        // Rows with a null path or hash leave the empty defaults in place. On an
                        // exception, the elements already filled keep their values and the rest
                        // stay empty.
                        if (hash != null && path != null) {
                            cle.setAvatarPath(path);
                            cle.setAvatarHash(hash);
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.w("DB access error", e);
        } finally {
            if (c != null) {
                c.close();
            }
            DBManager.safeClose(db);
        }
    }

    /**
     *  Get avatar image for contact list based on transport id.
     *
     *  @return ресурс ид изображения
     *  @param trans Транспорт id
     */
    public static int getConferenceAvatarByTransport(char trans) {
        return ThemeUtils.getConferenceAvatarByTransport(trans);
    }

    /**
     *  Clear the avatar image cache.
     */
    public static void clearAvatarCache() {
        mImagesStorage.clearCache();
    }

    /**
     *  Return default avatar object drawable, depending on requested avatar size type.
     *
     *  @param type size type {@code 0} small {@code 1} big
     *  @return avatar object
     */
    private static BitmapDrawable getDefaultAvatar(int type) {
        // Any type other than 1 gives the small default.
        switch (type) {
            case 0:
                return AVATAR_DEF;
            case 1:
                return AVATAR_DEF_BIG;
        }
        return AVATAR_DEF;
    }

    /**
     *  Return transport avatar as a BitmapDrawable object.
     *
     *  @param transportDesc transport descriptor
     *  @return avatar image
     */
    public static BitmapDrawable getAvatarForTransport(TransportDescriptor transportDesc) {
        // Compact mode and a null descriptor both give the default avatar.
        return SettingsManager.isCompactModeDisabled() && transportDesc != null ?
                transportDesc.getAvatar() : AVATAR_DEF;
    }

    /**
     *  Returns the BitmapDrawable object of the contact avatar. If the avatar was recently downloaded from the network, then
     *  its bitmap is cashed in {@code CachedImageStorage}.
     *
     *  @param cle contact list element
     *  @return avatar object
     */
    public static BitmapDrawable getAvatarForContact(ContactListElement cle) {
        return SettingsManager.isCompactModeDisabled() && cle != null ? getAvatarMedium(cle) : AVATAR_DEF;
    }

    /**
     *  Displays the avatar of the contact by cle key.
     *
     *  @param cle    contact list element
     *  @param avatar avatar view
     *  @param adapter adapter, associated with avatar view
     */
    public static void displayAvatarForContact(final ContactListElement cle, final ImageView avatar, final BaseAdapter adapter) {
        displayAvatarForContact(cle, avatar, null, adapter);
    }

    /**
     *  Displays the avatar of the contact by cle key.
     *
     *  @param cle    contact list element
     *  @param avatar avatar view
     *  @param dialog dialog content, may be null
     *  @param adapter adapter, associated with avatar view
     */
    public static void displayAvatarForContact(final ContactListElement cle, final ImageView avatar, final DialogContent dialog,
                                                   final BaseAdapter adapter) {
        avatar.setTag(null);

        if (!SettingsManager.isCompactModeDisabled()) {
            avatar.setVisibility(View.GONE);
            return;
        }

        if (dialog != null && dialog.isConference()) {
            avatar.setImageResource(getConferenceAvatarByTransport(dialog.getTransport()));
            return;
        }
        if (cle == null) {
            avatar.setImageDrawable(AVATAR_DEF);
            return;
        }

        // check if avatar path is not empty, or beep transport (beep creates avatars dynamically)
        if (cle.getTransport() != 'B' && StringUtils.isEmpty(cle.getAvatarPath())) {
            avatar.setImageDrawable(AVATAR_DEF);
            return;
        } else if (cle.isBlocked()) {
            avatar.setImageDrawable(AVATAR_BLOCKED);
            return;
        }

        String avatarHash = cle.getAvatarHash();
        // An empty hash skips the cache and still goes on to the asynchronous load below.
        if (StringUtils.isNotEmpty(avatarHash)) {
            BitmapDrawable image = mImagesStorage.tryGetCachedImage(avatarHash);
            if (image != null) {
                avatar.setImageDrawable(image);
                return;
            }
        }

        // The default stays in place while loading. The adapter refresh calls this method again,
        // and that call finds the image in the cache.
        avatar.setImageDrawable(AVATAR_DEF);
        // After one failed load this flag stops any further attempts for the contact.
        if (cle.avatarNotNeedReloading()) {
            return;
        }

        if (cle.getTransport() == 'B') {
            mImagesStorage.loadImageAsynch(avatarHash, cle, mBeepImageLoaderList, new CachedImageStorage.IImageLoaderCallback() {
                public void Imageloaded(BitmapDrawable image, String key) {
                    // The beep loader may produce the key. Storing it as the hash makes the next
                    // display hit the cache.
                    cle.setAvatarHash(key);
                    // The refresh is posted to the main handler because adapter changes must run
                    // on the UI thread.
                    IMplusApp.mHandler.post(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                public void ImageNotLoaded() {
                    cle.setAvatarNotNeedReloading(true);
                }
            });
        } else {
            mImagesStorage.loadImageAsynch(avatarHash, cle.getAvatarPath(), mFileImageLoaderMedium, new CachedImageStorage.IImageLoaderCallback() {
                public void Imageloaded(BitmapDrawable image, String key) {
                    IMplusApp.mHandler.post(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                public void ImageNotLoaded() {
                    cle.setAvatarNotNeedReloading(true);
                }
            });
        }
    }

    /**
     * Displays account avatar in menu
     *
     * @param myLogin account login
     * @param transp  transport id
     * @param avatar  avatar view
     * @param adapter adapter, associated with avatar view
     */
    public static void displayAvatarForAccount(final String myLogin, char transp, final ImageView avatar, final BaseAdapter adapter) {
        avatar.setTag(null);

        if (!SettingsManager.isCompactModeDisabled()) {
            avatar.setVisibility(View.GONE);
            return;
        }

        // The cache key is login followed by the transport char, for example "user1" + 'X' gives
        // "user1X". invalidateAccoutCacheItem builds the same key, and getAvatarForAccount adds a
        // suffix to it for the big size.
        String hash = myLogin + transp;
        BitmapDrawable image = mImagesStorage.tryGetCachedImage(hash);

        if (image != null) {
            avatar.setImageDrawable(image);
        } else {
            avatar.setImageDrawable(AVATAR_DEF);
            mImagesStorage.loadImageAsynch(hash, AvatarPathHelper.getAvatarPath(myLogin, transp).first, mFileImageLoaderMedium, new CachedImageStorage.IImageLoaderCallback() {
                public void Imageloaded(BitmapDrawable image, String key) {
                    IMplusApp.mHandler.post(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // A failed load sets no flag, so the load is tried again on every display.
                public void ImageNotLoaded() {
                }
            });
        }
    }

    /**
     *  Load preview for message was uploaded.
     *
     *  @param msg uploaded message
     *  @param avatar avatar view
     *  @param adapter adapter, associated with avatar view
     */
    public static void displayPreviewForUploadedMessage(final Message msg, final ImageView avatar, final BaseAdapter adapter) {
        // The key is the message key directly followed by the message id.
        String hash = msg.getKey() + msg.getMsgId();
        BitmapDrawable image = mImagesStorage.tryGetCachedImage(hash);

        if (image != null) {
            avatar.setImageDrawable(image);
            Bitmap bitmap = image.getBitmap();
            // The view is sized to the bitmap's pixel size once the preview is cached.
            avatar.getLayoutParams().width = bitmap.getWidth();
            avatar.getLayoutParams().height = bitmap.getHeight();
        } else {
            avatar.setImageResource(ThemeUtils.getMediaLoading());
            // While loading, the view keeps its current measured size, which is 0 before the first
            // layout.
            avatar.getLayoutParams().width = avatar.getWidth();
            avatar.getLayoutParams().height = avatar.getHeight();
            mImagesStorage.loadImageAsynch(hash, msg.getUploadSourcePath(), mUploadPreviewAsyncLoader, new CachedImageStorage.IImageLoaderCallback() {
                public void Imageloaded(BitmapDrawable image, String key) {
                    IMplusApp.mHandler.post(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                public void ImageNotLoaded() {
                }
            });
        }
    }

    /**
     *  Removes the cached account avatar; the key is login plus transport.
     *
     *  @param login    - account login name
     *  @param transport transport id
     */
    public static void invalidateAccoutCacheItem(final String login, final char transport) {
        String hash = login + transport;
        mImagesStorage.removeItemFromCache(hash);
        mImagesStorage.removeItemFromCache(hash + "_big");
    }

    /**
     *  Big avatar of the account.
     *
     *  @param myLogin Логин
     *  @param trans ид транспорта
     *  @return Изображение
     */
    public static BitmapDrawable getAvatarForAccount(String myLogin, char trans) {
        String avatarPath = AvatarPathHelper.modifyFilePath(1, AvatarPathHelper.getAvatarPath(myLogin, trans).first);

        if (StringUtils.isNotEmpty(avatarPath)) {
            ImageLoadResult bitmap = mImagesStorage.loadImage(myLogin + trans + "_big", avatarPath, mFileImageLoaderBig);
            if (bitmap.getImage() != null) {
                return bitmap.getImage();
            }
        }

        return AVATAR_DEF_BIG;
    }

    /**
     * Avatar is a small predefined size and load flowed with the user's interface
     *
     * @param cle contact list element
     * @return avatar image or the default avatar
     */
    private static BitmapDrawable getAvatarMedium(ContactListElement cle) {
        // A blank hash returns the default without loading anything, beep contacts included.
        if (StringUtils.isNotBlank(cle.getAvatarHash())) {
            ImageLoadResult bitmap;
            if (cle.getTransport() == 'B') {
                bitmap = mImagesStorage.loadImage("", cle, mBeepImageLoaderList);
                // For beep contacts the loader may generate a hash, and it is written back to the
                // contact.
                if (bitmap.hashGenerated()) {
                    cle.setAvatarHash(bitmap.getHash());
                }
            } else {
                bitmap = mImagesStorage.loadImage(cle.getAvatarHash(), cle.getAvatarPath(), mFileImageLoaderMedium);
            }
            if (bitmap.getImage() != null) {
                return bitmap.getImage();
            }
        }
        return getDefaultAvatar(0);
    }

    /**
     * Avatar will be loaded and cached once, but you will get a default image while the avatar is loaded from the network
     *
     * @param cle contact list element
     * @return avatar image or the default big avatar
     */
    public static BitmapDrawable getAvatarForContactInfo(ContactListElement cle) {
        if (cle.getTransport() == 'B') {
            ImageLoadResult ilr = mBeepImageLoaderInfo.getBitmap(cle);
            return ilr.getImage();
        }

        String path = AvatarPathHelper.modifyFilePath(1, cle.getAvatarPath());
        ImageLoadResult bitmap = mFileImageLoaderBig.getBitmap(path);
        // Try download if not exist
        if (bitmap.getImage() == null) {
            // Each call that finds no big file sends a new avatar request, with the ids escaped
            // for the protocol command. The default is shown meanwhile.
            IMplusApp.getTransport().requestAvatar(cle.getTransport(), ProtocolCommand.escape(cle.getID()), ProtocolCommand.escape(cle.getLgn()));
            return AVATAR_DEF_BIG;
        }

        return bitmap.getImage();
    }

    /**
     * Loads a medium-size image from the given file path, or returns the default avatar.
     *
     * @param path image file path
     * @return image or the default avatar
     */
    public static BitmapDrawable getAvatarMedium(String path) {
        if (StringUtils.isEmpty(path)) {
            return AvatarManager.AVATAR_DEF;
        }
        ImageLoadResult bitmap = mFileImageLoaderMedium.getBitmap(path);
        // A null result and a result without an image both give the default.
        return ((bitmap != null) && (bitmap.getImage() != null)) ? bitmap.getImage() : AvatarManager.AVATAR_DEF;
    }

    /**
     *  Implementation of avatar cropping.
     *
     *  @param bitmap Результат
     */
    public void processCropResult(Bitmap bitmap) {
        // A null mediaFilePathCrop makes createAvatarDescriptor queue nothing. The field is
        // cleared after every call, so a path is used at most once.
        createAvatarDescriptor(mediaFilePathCrop, bitmap, false);
        mediaFilePathCrop = null;
    }

    /**
     *  Combine avatar of user and transport icon together.
     *
     *  @param dialog DialogInfo
     *  @return Bitmap
     */
    public static Bitmap getAvatarWithTransportIconForShortcut(DialogContent dialog) {
        Bitmap avatar = getAvatarForContact(IMplusApp.getContactList().get(dialog.getCleOwnerDialog())).getBitmap();
        int iconIdDrawable = ResourceManager.getShortcutIconByTransport(dialog.getTransport());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The icon is decoded at a quarter of its width and height, so a 96x96 decode becomes
        // 24x24. inJustDecodeBounds stays false so that pixels are actually decoded.
        options.inSampleSize = 4;
        options.inJustDecodeBounds = false;
        Bitmap icon = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), iconIdDrawable, options);
        int width = avatar.getWidth();
        int height = avatar.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height,
                avatar.getConfig());
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        final float roundPx = 5;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the avatar pixels only where the rounded rectangle was painted, so the
        // shortcut gets corners rounded by roundPx (5 px).
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(avatar, rect, rect, paint);

        // The paint still carries SRC_IN, so the black backing is drawn only where the rounded
        // avatar already has alpha.
        paint.setColor(Color.BLACK);
        // The backing is 2 px wider and taller than the icon and reaches the bottom-right corner.
        // With a 96x96 avatar and a 24x24 icon it spans 70..96 on both axes.
        Rect drawingRect = new Rect(width - icon.getWidth() - 2, height - icon.getHeight() - 2, width, height);
        RectF drawingRectF = new RectF(drawingRect);
        canvas.drawRoundRect(drawingRectF, roundPx, roundPx, paint);
        // The icon is drawn 1 px inside the backing (71..95 in that example), which leaves a 1 px
        // black frame. It uses a null paint, so normal alpha blending applies.
        canvas.drawBitmap(icon, width - icon.getWidth() - 1, height - icon.getHeight() - 1, null);
        return output;
    }

    /**
     *  Try to displays conference icon based on transport id.
     *
     *  @param avatar Аватар
     *  @param xmppRoom Какая конференция
     */
    public static void displayAvatarForRoom(ImageView avatar, XMPPRoom xmppRoom) {
        if (xmppRoom != null) {
            avatar.setImageResource(AvatarManager.getConferenceAvatarByTransport(xmppRoom.getTransport()));
        }
    }

    /**
     *  Returns the port used for connecting while uploading/downloading avatar.
     *
     *  @return Порт
     */
    public static String getAvatarConnectPort() {
        return "80";
    }
}
