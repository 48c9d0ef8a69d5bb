/*
 * Holds one chat message and its state: sender, direction type, date, read and saved flags,
 * delivery status and optional file-upload data. Setting the text replaces rage-face URLs, clears
 * the cached link list, then rescans for supported media links and recomputes the media-preview
 * flag. Delivery status moves only upward, except that failure always wins and an expired status
 * can be replaced. An outgoing message still at status 2 counts as expired fifteen minutes after
 * its date. The time string and upload description are computed on first use and cached in fields,
 * and messages sort by date alone.
 */
package de.evrizo.im.model;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateFormat;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.URLExtracter;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Message implements Comparable<Message> {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 'at' hh:mm:ss");
    /**
     * Day-only pattern used by getYMDDate, so two messages from the same day give equal strings.
     */
    private static final SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * 24-hour pattern with milliseconds, used by getFormattedDataWithMS and so by toString.
     */
    private static final SimpleDateFormat sdffull = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm:ss.SSS");

    /**
     * Epoch milliseconds; it drives sorting, formatting and the expiry window in
     * timeLeftToExpired.
     */
    private long date;
    private char tr;
    /**
     * Direction code: toString prints 0 as I, 1 as O and 2 as S. timeLeftToExpired and
     * shouldUploadPreview treat 1 as outgoing, and changeTypeToSystem sets 2.
     */
    private byte type = 0;
    private boolean isRead;
    private boolean isSaved;
    private String login;
    private String name;
    private String key = null;
    private String text = null;
    /**
     * Cache for getStringDate; null means the time has not been formatted yet.
     */
    private String formattedStr;
    private String msgId = "";

    private boolean needShowTime = true;
    private boolean isLastVisibleMsg = false;

    /** Whether the text contains supported media links whose previews shall be uploaded. */
    private boolean shouldUploadMediaPreview = false;

    /** Path of the file that shall be uploaded. */
    private String uploadSourcePath = null;

    /** Description of the file that shall be uploaded. */
    private String uploadDescription = null;

    /** A URL extractor used to find urls in the {@code text} message. */
    private URLExtracter urlExtracter = new URLExtracter();

    /**
     * Supported media links found in text. It is null until extractLinks runs, and setText resets
     * it to null so the new text is rescanned.
     */
    private List<String> mLinks;

    /**
     * Delivery status code, named by messageStatusToString; it starts at 1 (None).
     */
    private int messageStatus = 1;

    /**
     * is message encrypted?
     */
    private boolean isEncrypted;

    // Cached value whether the message contains rage faces (to avoid calling
    // SmileysManager.isContainsRageFaces() every time (especially during
    // rendering)).
    private boolean isContainsRageFaces;

    /**
     * The maximal preview width and height, 70 dip.
     */
    public static final int PREVIEW_WIDTH = (int) (70 * IMplusApp.RESDENSITY);
    public static final int PREVIEW_HEIGHT = (int) (70 * IMplusApp.RESDENSITY);

    /**
     * Only the date is set here; key and name stay null, so isDateOnlyMessage is true. setText is
     * not called, so getLinks returns null.
     */
    public Message(long date) {
        this.date = date;
        this.formattedStr = null;
    }

    /**
     * Maps a server status word to a messageStatus code, ignoring case; unknown words and null
     * give 1. For example, "Delivered" gives 6. Codes 2 and 10 cannot come from here.
     */
    public static int messageStatusFromString(String status) {
        if ("ack".equalsIgnoreCase(status)) {
            return 3;
        } else if ("delivered".equalsIgnoreCase(status)) {
            return 6;
        } else if ("pushed".equalsIgnoreCase(status)) {
            return 5;
        } else if ("failed".equalsIgnoreCase(status)) {
            return 4;
        } else
            return 1;
    }

    /**
     * The text goes through setText, so rage faces and media links are processed at construction
     * time. formattedStr stays null until getStringDate is first called.
     */
    public Message(String msgId, byte type, String key, String login, char tr,
        String name, String text, long date, boolean isSaved, boolean isRead) {

        setMsgId(msgId);
        setKey(key);
        setText(text);
        this.name = name;
        this.type = type;
        this.login = login;
        this.tr = tr;
        this.date = date;
        this.isSaved = isSaved;
        this.isRead = isRead;
        this.formattedStr = null;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setSaved(boolean isSaved) {
        this.isSaved = isSaved;
    }


    public String getLogin() {
        return login;
    }

    public char getTr() {
        return tr;
    }

    public byte getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }
    
    /**
     * The order matters: rage-face URLs are replaced before the text is stored, and mLinks is
     * cleared before containsMediaPreview runs, so the flag reflects the new text and not stale
     * links.
     */
    public void setText(String text) {
        this.isContainsRageFaces = SmileysManager.isContainsRageFaces(text);
        if (this.isContainsRageFaces) {
            text = SmileysManager.replaceUrls2RageFaces(text);
        }
        this.text = text;
        this.mLinks = null;

        this.shouldUploadMediaPreview = containsMediaPreview();
    }

    public String getUploadSourcePath() {
        return uploadSourcePath;
    }

    public void setUploadSourcePath(String uploadSourcePath) {
        this.uploadSourcePath = uploadSourcePath;
    }

    /**
     * Builds and caches a short description of the upload file. An image gives "WIDTHxHEIGHT
     * (size)" and a voice file gives "MM:SS (size)", with hours added when present. Any other
     * file, or a null path, leaves it null, so it is rebuilt on each call.
     */
    public String getUploadDescription() {
        if (uploadDescription != null) {
            return uploadDescription;
        }
        MediaPlayer mediaPlayer = null;
        File f = null;
        try {
            //If f parameter is null, then NullPointerException is thrown.
            f = new File(getUploadSourcePath());
        } catch (NullPointerException e) {
            Logger.d("File getUploadDescription: " + getUploadSourcePath());
            Logger.e("NPE File getUploadDescription", e);
        }
       if (f != null) {
               if (Utils.isImage(f.getPath())) {
                   BitmapFactory.Options options = new BitmapFactory.Options();
                   options.inJustDecodeBounds = true;
                   BitmapFactory.decodeFile(f.getPath(), options); // don't get bitmap just bounds
                   uploadDescription = options.outWidth + "x" + options.outHeight + " ("
                           + Utils.roundMemorySize(f.length()) + ")";
               } else if (Utils.isVoice(f.getPath())) {
                   Uri fileUri = null;
                   try {
                    fileUri = Uri.fromFile(f);
                   } catch (NullPointerException e) {
                    Logger.e("NPE when Voice getUploadDescription" , e);
                   }

                   if (fileUri != null) {
                    // MediaPlayer.create returns null if the file cannot be prepared, and then the
                    // duration falls back to "00:00".
                    mediaPlayer = MediaPlayer.create(IMplusApp.getInstance(), fileUri);
                   }
                   StringBuilder builder = new StringBuilder();
                   if (mediaPlayer != null) {
                    // getDuration is in milliseconds and is cut to whole seconds. The player is
                    // released at once because it is only needed to read the length.
                    builder.append(getFormatedDuration(mediaPlayer.getDuration()/1000));
                    mediaPlayer.release();
                   } else {
                    builder.append("00:00");
                   }
                   builder.append(" (");
                   builder.append(Utils.roundMemorySize(f.length()));
                   builder.append(")");
                   uploadDescription = builder.toString();
               }

           }

        return uploadDescription;
    }

    public String getName() {
        return this.name;
    }

    public long getDate() {
        return date;
    }

    /**
     * Formats lazily and caches the result; the string holds the time of day only, not the date.
     */
    public String getStringDate() {
        if (formattedStr == null) {
            formattedStr = formatTimeDate(date);
        }
        return formattedStr;
    }

    /**
     * Follows the device's 12- or 24-hour preference through the application context.
     */
    public static String formatTimeDate(long time) {
        return DateFormat.getTimeFormat(IMplusApp.getInstance()).format(time);
    }


    /**
     * @return the complete date with milliseconds.
     */
    public String getFormattedDataWithMS() {
        String d = "";
        try {
            d = sdffull.format(new Date(date));
        } catch (Throwable e) {
            Logger.e("Error while getFormattedDataWithMS at Message", e);
        }
        return d;
    }
    
    /**
     * @return date formatted in the YMD, not taking into account time
     */
    public String getYMDDate() {
    	// A formatting error is logged and an empty string is returned.
    	String ymd = "";
    	try {
    		ymd = sdfcompare.format(new Date(date));
    	} catch(Throwable th) {
    		Logger.e("Error while getYMDDate at Message", th);
    	}
    	return ymd;
    }

    @Override
    public int compareTo(Message msg) {
        if(msg == null) {
            return 1;
        }
        if(getDate() == msg.getDate()) {
            return 0;
        } else if(getDate() > msg.getDate()) {
            return 1;
        } else if(getDate() < msg.getDate()) {
            return -1;
        }
        return 0;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isRead() {
        return isRead;
    }
    
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
    
    public String getMsgId() {
        return msgId;
    }
    
    /**
     * @return true for placeholder messages that have neither key nor name.
     */
    public boolean isDateOnlyMessage() {
    	return this.key == null && this.name == null; 
    }
    
    public void setNeedShowTime(boolean needShowTime) {
        this.needShowTime = needShowTime;
    }
    
    public boolean isNeedShowTime() {
        return needShowTime;
    }
    
    public void setLastVisibleMsg(boolean isLastVisibleMsg) {
        this.isLastVisibleMsg = isLastVisibleMsg;
    }
    
    public boolean isLastVisibleMsg() {
        return isLastVisibleMsg;
    }
    
    public boolean isItMyEchoMessage() {
        // True when the login and name fields are equal, including when both are null.
        return StringUtils.equals(login, this.name);
    }

    @Override
    public String toString() {
        // Builds a one-line log summary: a type letter, S or - for saved, R or - for read, then
        // date, sender, key, id and status. For example, an outgoing message that is saved but
        // unread starts with "OS-|". The text is printed only when private-data logging is on;
        // otherwise only its hash code is printed.
        StringBuilder sb = new StringBuilder();
        switch(type) {
        case 0:
            sb.append("I");
            break;
        case 1:
            sb.append("O");
            break;
        case 2:
            sb.append("S");
            break;
        default:
            sb.append("U");
            break;
        }
        if(isSaved) {
            sb.append("S");
        } else {
            sb.append("-");
        }
        if(isRead) {
            sb.append("R");
        } else {
            sb.append("-");
        }
        sb.append("|");
        sb.append(getFormattedDataWithMS());
        sb.append("|from: ");
        sb.append(name);
        sb.append("(");
        sb.append(login);
        sb.append(")");
        sb.append(" ");
        sb.append("|key: ");
        sb.append(key);
        sb.append("|msgId: ");
        sb.append(msgId);
        sb.append("|").append(messageStatusToString(messageStatus));
        if (IMplusApp.loggingWithPrivateDataEnabled) {
            sb.append("|text: \"");
            sb.append(text);
            sb.append("\"");
        } else {
            sb.append("|text: \"*hidden:");
            sb.append(text == null ? 0 : text.intern().hashCode());
            sb.append("*\"");
        }
        
        return sb.toString();
    }

    public void setMessageStatus(int status) {
        // Only a higher status is taken over, except that the failed status
        // overrides all the others and an expired message can be updated anyway.
        if (status > messageStatus || status == 4 || messageStatus == 10) {
            messageStatus = status;
        }
    }
    
    public int getMessageStatus() {
        return messageStatus;
    }
    
    /**
     * Reports 10 (expired) once the fifteen-minute window has passed, without storing it;
     * otherwise returns the stored status.
     */
    public int getMessageStatusEx() {
        if (isExpired()) {
            return 10;
        }
        return messageStatus;
    }
    
    /**
     * @return for an outgoing message sent to the gate, the milliseconds left until it expires
     *         (15 minutes after its date), or -1 if it has expired; 0 otherwise.
     */
    public long timeLeftToExpired() {
        if (type == 1 &&
                messageStatus == 2) {

            // 900000 ms is 15 minutes. Sent at t and checked at t+10 min gives 300000; at exactly
            // t+15 min the difference is 0 and -1 is returned, so 0 is only returned for messages
            // outside this case.
            long timeDiff = date + 900000L - System.currentTimeMillis();
            return (timeDiff <= 0) ? -1 : timeDiff;
        }
        return 0;
    }

    public boolean isExpired() {
        final long timeLeft = timeLeftToExpired();
        return timeLeft == -1;
    }

    /**
     * @return true if this message is outgoing and has an associated file to upload.
     */
    public boolean shouldUploadPreview() {
        return type == 1 && StringUtils.isNotEmpty(uploadSourcePath);
    }
    
    public boolean shouldUploadMediaPreview() {
    	return shouldUploadMediaPreview;
    }
        
    /**
     * Does anything only while mLinks is null, so the text is scanned once per setText. It keeps
     * only links the extractor classifies as supported media, and leaves mLinks non-null, possibly
     * empty.
     */
    private void extractLinks() {
        if (mLinks == null) {
            List<String> extractedLinks = urlExtracter.extract(text);
            mLinks = new ArrayList<String>();
            for (String link : extractedLinks) {
                if (urlExtracter.isSupportedMediaLink(link)) {
                    mLinks.add(link);
                }
            }
        }
    }
    
    /**
     * @return true if this message contains supported media links.
     */
    private boolean containsMediaPreview() {
    	extractLinks();
    	return mLinks != null && mLinks.size() > 0;
    }
    
    /**
     * Returns the cached list itself; after setText it is non-null.
     */
    public List<String> getLinks() {
    	return mLinks;
    }
    
    /**
     * Formats seconds as MM:SS, with HH: in front from one hour up, padding each field to two
     * digits by inserting at the front. Example: 3725 gives 1 h, 2 min, 5 s, built as "05", ":05",
     * "2:05", "02:05", then "01:02:05".
     */
    private String getFormatedDuration(int seconds) {
        final int hours = seconds / 3600;
        final int min = (seconds % 3600) / 60;
        final int sec = (seconds % 3600) % 60;

        StringBuilder value = new StringBuilder();
        value.append(sec);
        if (sec < 10 ) {
            value.insert(0, '0');
        }
        value.insert(0, ':');
        value.insert(0, min);

        if (min < 10) {
            value.insert(0, '0');
        }
        if (hours != 0) {
            value.insert(0, ':');
            value.insert(0, hours);
            if (hours < 10) {
                value.insert(0, '0');
            }
        }

        return  value.toString();
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    /**
     * set message's encrypted state;
     * @param isEncrypted
     */
    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }
    
    /**
     * changes message type to system and marks it as not encrypted
     */
    public void changeTypeToSystem() {
        isEncrypted = false;
        type = 2;
    }

    /**
     * @return whether this message contains Rage Faces and they are active it user's settings.
     */
    public boolean isContainsRageFaces() {
        // The flag cached by setText is combined with the current setting on each call, so
        // changing the setting takes effect without reparsing the text.
        return isContainsRageFaces && SettingsManager.isRageFacesEnabled();
    }

    /**
     * Codes with no case here, such as 0 or 7, give "unknown".
     */
    public static String messageStatusToString(int status) {
        switch (status) {
        case 1: return "None";
        case 2: return "SendToGate";
        case 3: return "Ack";
        case 4: return "failed";
        case 5: return "pushed";
        case 6: return "delivered";
        case 10: return "expired";
        }
        return "unknown";
    }

}
