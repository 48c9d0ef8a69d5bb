/*
 * Downloads contact and account avatars from the gateway over HTTP on a two-thread pool, stores
 * each one as a file plus an avatars table row, and rescales it for display. loadAvatar queues a
 * task that sends the session id and contact key as a GET request and then walks the multipart
 * response part by part. For each stored image it either updates the requested contact and calls
 * avatarUpdated on the listeners, or refreshes the account's transport descriptor and calls
 * transportAvatarUpdated. storeAvatar writes the raw bytes and upserts the database row, then
 * hands off to scaleAvatar. scaleAvatar overwrites the display file with a PNG sized through
 * calculateDimensions.
 */
package de.evrizo.im.util.avatars;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SimpleMimeReader;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class AvatarDownloader {
    /**
     * Created on the first loadAvatar call; with a fixed pool of two threads, at most two
     * downloads run at once and further tasks wait in the pool's queue.
     */
    private static ExecutorService avatarLoadPool;
    /**
     * Time of the last System.gc call made after an OutOfMemoryError in scaleAvatar; it starts at
     * 0, so the first such error always triggers one.
     */
    private static long lastGCcall;


    public static void loadAvatar(final String host, final String sid, final ProtocolCommand parsedCmd, final Vector<NetListener> listeners) {
        if (avatarLoadPool == null) {
            avatarLoadPool = Executors.newFixedThreadPool(2);
        }

        avatarLoadPool.execute(new Runnable() {
            @Override
            public void run() {
                BasicHttpParams httpParams = new BasicHttpParams();
                // Limits establishing the connection to 15 seconds.
                HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
                HttpClient hc;
                HttpResponse resp;
                BasicManagedEntity entity;

                String avaPort;
                if (URLProvider.isCustomGateEnabled()) {
                    avaPort = SettingsManager.getStringProperty("customavatarport", "80");
                } else {
                    avaPort = "80";
                }

                String url = "http://" + host + ":" + avaPort + "/gate/get_avatar";
                hc = new DefaultHttpClient(httpParams);

                StringBuilder parameters = new StringBuilder();
                // Every value is URL-encoded, including the numeric transport code, so no value
                // can break the query string.
                parameters.append("sid=").append(URLEncoder.encode(sid))
                        .append("&tr1=").append(URLEncoder.encode(String.valueOf(parsedCmd.getTr())))
                        .append("&lgn1=").append(URLEncoder.encode(parsedCmd.getLgn()))
                        .append("&id1=").append(URLEncoder.encode(parsedCmd.getId()));

                Logger.d("downloading avatar: " + url + "?" + parameters);
                HttpGet hg = new HttpGet(url + "?" + parameters);

                try {
                    resp = hc.execute(hg);
                    entity = (BasicManagedEntity) resp.getEntity();
                    // Any status other than 401 is handed to the multipart reader, including other
                    // error codes.
                    if (resp.getStatusLine().getStatusCode() != 401) {
                        // The owner is looked up once from the request's transport, id and login,
                        // so every non-account part in the response is attributed to this same
                        // contact; it is null when the contact is not in the list.
                        String avatarKey = ContactListElement.getCLEKey(parsedCmd.getTr(), parsedCmd.getId(), parsedCmd.getLgn());
                        ContactListElement avatarOwner = IMplusApp.getContactList().getElement(avatarKey);

                        String id;
                        String lgn;
                        String cLen;
                        // Each part carries IMPlus-* headers naming the avatar's transport, user
                        // id, login and hash, followed by the image bytes.
                        SimpleMimeReader smr = new SimpleMimeReader(entity.getContent());
                        while (smr.nextPart()) {

                            String header = smr.getPartHeader();

                            String newHash = SimpleMimeReader.getHeaderValue(header, "IMPlus-Hash");

                            String tr = SimpleMimeReader.getHeaderValue(header, "IMPlus-Tr");
                            id = SimpleMimeReader.getHeaderValue(header, "IMPlus-UserID");
                            lgn = SimpleMimeReader.getHeaderValue(header, "IMPlus-Lgn");

                            // an avatar whose login equals its id belongs to the account itself
                            boolean isTransportAvatar = org.apache.commons.lang.StringUtils.equalsIgnoreCase(lgn, id);

                            // A missing or non-numeric Content-Length leaves len at 0, so that
                            // part is skipped and nothing is stored for it.
                            int len = 0;
                            try {
                                cLen = SimpleMimeReader.getHeaderValue(header, "Content-Length");
                                len = Integer.valueOf(cLen);
                            } catch (Exception e) {
                                Logger.e("AvatarManager, error while parsing header: ", header);
                            }

                            if (len > 0) {
                                byte[] image = smr.getPartDataAsBytes();
                                // A null IMPlus-Tr header makes charAt throw; the outer catch logs
                                // it, and the remaining parts are not processed.
                                char trChar = tr.charAt(0);

                                // A failed store skips the updates and notifications for this part
                                // only; the loop moves on to the next part.
                                if (!storeAvatar(id, trChar, newHash, image)) {
                                    continue;
                                }

                                if (!isTransportAvatar && avatarOwner != null) {
                                    String avatarPath = AvatarPathHelper.composeAvatarPath(tr.charAt(0), id);
                                    avatarOwner.setAvatarPath(avatarPath);
                                    avatarOwner.setAvatarNotNeedReloading(false);
                                    Logger.d("AvatarManager, loaded Avatar for " + avatarOwner.getID());

                                    // A different new hash, including null, replaces an existing
                                    // one; when no hash is stored yet, only a non-null hash is
                                    // set.
                                    if (avatarOwner.getAvatarHash() != null) {
                                        if (!StringUtils.equals(avatarOwner.getAvatarHash(), newHash)) {
                                            avatarOwner.setAvatarHash(newHash);
                                        }
                                    } else {
                                        if (newHash != null) {
                                            avatarOwner.setAvatarHash(newHash);
                                        }
                                    }
                                    for (int i = 0; i < listeners.size(); i++) {
                                        listeners.elementAt(i).avatarUpdated(avatarOwner, avatarPath);
                                    }
                                } else if (isTransportAvatar) {
                                    // For account avatars the cached account image is dropped
                                    // first, and then the transport descriptor is pointed at the
                                    // new file. Listeners are notified only when a descriptor
                                    // exists for this transport and id.
                                    AvatarManager.invalidateAccoutCacheItem(id, trChar);
                                    TransportDescriptor td = IMplusApp.getTransport().getDescriptor(trChar, id);
                                    if (td != null) {
                                        String avaPath = AvatarPathHelper.composeAvatarPath(trChar, id);
                                        td.setAvatarPathAndCacheAvatar(avaPath);
                                        for (NetListener listener : listeners) {
                                            listener.transportAvatarUpdated(tr.charAt(0), lgn);
                                        }
                                    }
                                }
                            }
                            // Let other threads run between parts
                            Thread.yield();
                        }
                    } else {
                        Logger.e("load Avatar, Unathorized 401 response!!");
                    }
                    // Runs after both the 401 branch and the parsed response; when an exception is
                    // thrown it is skipped and the finally block still shuts the client down.
                    entity.releaseConnection();
                } catch (IOException e) {
                    Logger.e("IO error during loading avatar: " + parameters);
                } catch (Exception e) {
                    Logger.e("Load Avatar error ", e);
                } finally {
                    // Each task creates its own client, so shutting its connection manager down
                    // here releases its connections whether the request succeeded or threw.
                    hc.getConnectionManager().shutdown();
                }
            }
        });
    }


    /**
     * Save avatar. Store file to the internal memory and it's path to the database.
     *
     * @return true if a path is stored successfully
     */
    private static boolean storeAvatar(String id, char tr, String hash, byte[] image) {
        // Stays false unless the database row was written; a failed file write also leaves it
        // false.
        boolean storageOfPathSuccessful = false;

        // A null id or the transport char '?' stores nothing and returns false.
        if (null != id && '?' != tr) {
            String avatarPath = AvatarPathHelper.composeAvatarPath(tr, id);
            FileOutputStream out = null;
            try {
                // store image into file
                out = getAvatarOutputStream(AvatarPathHelper.modifyFilePath(1, avatarPath));
                // The downloaded bytes go to the path that modifyFilePath(1, ...) derives, not to
                // avatarPath itself; scaleAvatar later reads them from there and writes the scaled
                // copy to avatarPath.
                out.write(image);
                // storing path into DB
                SQLiteDatabase db = null;
                Cursor c = null;
                try {
                    db = DBManager.openWritableDB();
                    String whereStr = "id=? AND tr=?";
                    String[] whereValues = {id, String.valueOf(tr)};
                    String sql = "SELECT * FROM avatars where " + whereStr;
                    // An existing row for this id and transport is updated in place. Otherwise a
                    // new row is inserted, which also records whether external storage was
                    // available.
                    c = DBManager.rawQuery(db, sql, whereValues);
                    if ((c != null) && (c.getCount() > 0)) {
                        // need to update
                        ContentValues values = new ContentValues();
                        values.put("path", avatarPath);
                        values.put("hash", hash);
                        DBManager.update(db, "avatars", values, whereStr, whereValues);
                    } else {
                        // need to insert
                        StringBuilder insert = new StringBuilder();
                        insert.append("INSERT INTO avatars (id, tr, path, hash, storage) VALUES (");
                        // appendValueToSql quotes and escapes each value, because this INSERT is
                        // built as literal SQL rather than with bound arguments.
                        DatabaseUtils.appendValueToSql(insert, id);
                        insert.append(", ");
                        DatabaseUtils.appendValueToSql(insert, tr);
                        insert.append(", ");
                        DatabaseUtils.appendValueToSql(insert, avatarPath);
                        insert.append(", ");
                        DatabaseUtils.appendValueToSql(insert, hash);
                        insert.append(", ");
                        DatabaseUtils.appendValueToSql(insert, Utils.externalStorageAvailable());
                        insert.append(")");
                        DBManager.execSQL(db, insert.toString());
                    }
                    // Set only after the update or insert returns without SQLException; any other
                    // exception lands in the outer handler, which also yields false.
                    storageOfPathSuccessful = true;
                } catch (SQLException e) {
                    Logger.w("Store Avatar Err-36.", e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                    DBManager.safeClose(db);
                }

            } catch (Exception e) {
                Logger.e("AvatarManager, store avatar error", e);
                storageOfPathSuccessful = false;
            } finally {
                if (out != null) {
                    try {
                        // The stream is flushed and closed before scaling because scaleAvatar
                        // decodes the file just written. Scaling runs whenever the stream was
                        // opened, even if the write or the database step failed.
                        out.flush();
                        out.close();
                        //resize anyway, even if there were errors with db
                        scaleAvatar(avatarPath);
                    } catch (Exception e) {
                        // An exception while flushing or closing also skips the scaling step.
                        Logger.e("AvatarManager, close stream error", e);
                    }
                }
            }
        }

        return storageOfPathSuccessful;
    }

    /**
     * Rescales the stored avatar to AvatarManager.AVATAR_W_H and writes the result back as PNG.
     */
    private static void scaleAvatar(String avatarPath) {
        // Reads the raw file written by storeAvatar and writes the result to avatarPath, so the
        // raw copy stays as downloaded.
        String filePath = AvatarPathHelper.modifyFilePath(1, avatarPath);
        String finalPathFile = new File(filePath).getAbsolutePath();

        Bitmap origBitmap = null;
        Bitmap newResizedBitmap = null;
        try {
            origBitmap = BitmapFactory.decodeFile(finalPathFile);
            // decodeFile returns null if the file could not be decoded
            if (origBitmap == null) {
                Logger.i("ScaleAvatar, orig Bitmap is NULL, big file path: " + finalPathFile);
                return;
            }
            // A 200x100 image with a target of 48 gives {48, 24}, read here as width 48 and height
            // 24; a 100x200 image gives {24, 48}.
            float[] sizes = calculateDimensions(origBitmap.getWidth(), origBitmap.getHeight(), AvatarManager.AVATAR_W_H);

            // Clamped to at least one pixel because createScaledBitmap rejects zero sizes, and
            // calculateDimensions returns zeros for a zero-sized input or target.
            int newWidth = Math.max(1, (int) sizes[0]);
            int newHeight = Math.max(1, (int) sizes[1]);
            newResizedBitmap = Bitmap.createScaledBitmap(origBitmap, newWidth, newHeight, true);
            FileOutputStream imageOut = null;      // Open output stream for writing image
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole PNG is encoded in memory before the file is opened, so a failure here
            // leaves the existing display file untouched.
            newResizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] data = bos.toByteArray();

            try {
                // Opens avatarPath for writing, replacing the previous display file.
                imageOut = getAvatarOutputStream(avatarPath);
                imageOut.write(data);
            } catch (Exception me) {
                Logger.e("Scale avatar, write error", me);
            } finally {
                if (imageOut != null) {
                    try {
                        imageOut.flush();
                        imageOut.close();
                    } catch (Exception e) {
                        Logger.e("Scale avatar, close stream error", e);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            Logger.w("OutOfMemory while scaling avatar: path=" + avatarPath);
//            Log memory state
            String uptimeStr = IMplusApp.getUpTimeStr();
            boolean isCompactModeEnabled = !SettingsManager.isCompactModeDisabled();
            boolean showSmiles = SettingsManager.needShowSmiles();
            Integer contactListSize = null;
            if (IMplusApp.getContactList() != null) {
                contactListSize = IMplusApp.getContactList().size();
            }
            Logger.logMemoryState(uptimeStr, isCompactModeEnabled, showSmiles, contactListSize);

            //If compact mode is disabled, advise the user to enable it.
            if (SettingsManager.isCompactModeDisabled()) {
                UIUtils.showOutOfMemoryAdviceIfNeeded(IMplusApp.getInstance().getResources().getString(R.string.out_of_memory_advice_enable_compact_mode));
            }

            //Call the GC at most once every 10 seconds.
            if (System.currentTimeMillis() - lastGCcall > 10 * 1000) {
                System.gc();
                lastGCcall = System.currentTimeMillis();
            }

        } catch (Exception e) {
            Logger.w("Error while resizing image with path: " + filePath, e);
        } finally {
            // createScaledBitmap may return the source bitmap itself when no resize is needed, so
            // the isRecycled check keeps the second recycle from running on an already recycled
            // object.
            if (origBitmap != null && !origBitmap.isRecycled()) {
                origBitmap.recycle();
            }
            if (newResizedBitmap != null && !newResizedBitmap.isRecycled()) {
                newResizedBitmap.recycle();
            }
        }
    }

    private static FileOutputStream getAvatarOutputStream(String avatarPath) throws FileNotFoundException {
        // FileOutputStream creates or truncates the file, and it throws FileNotFoundException when
        // the path cannot be opened, e.g. a missing directory.
        return new FileOutputStream(avatarPath);
    }

    /**
     * Scales the given dimensions, keeping the aspect ratio, so that the longer side gets the defining length.
     *
     * @param width         width of the original image
     * @param height        height of the original image
     * @param definingWidth target length of the longer side
     * @return array with new W and H
     */
    public static float[] calculateDimensions(int width, int height, int definingWidth) {
        // Guard against division by zero
        if (width != 0 && height != 0 && definingWidth != 0) {
            float newWidth;
            float newHeight;
            // Square images take this branch: 100x100 with a target of 48 gives {48, 48}.
            if (width >= height) {
                newHeight = definingWidth;
                // Dividing the target by the aspect ratio gives the shorter side: 200x100 with
                // target 48 gives 48 / 2.0 = 24.
                newWidth = newHeight / ((float) width / height);
            } else {
                newWidth = definingWidth;
                newHeight = newWidth / ((float) height / width);
            }
            // Element 0 is the variable named newHeight, yet in both branches it holds the length
            // for the original width: 200x100 gives {48, 24} and 100x200 gives {24, 48}.
            return new float[]{newHeight, newWidth};
        }
        // Any zero input gives {0, 0}, which scaleAvatar clamps to a 1x1 bitmap.
        return new float[]{0, 0};
    }

}
