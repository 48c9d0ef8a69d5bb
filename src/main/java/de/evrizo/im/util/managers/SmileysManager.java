/*
 * Turns smiley codes in message text into inline images and holds the smiley tables behind that. A
 * background reload (updateSmylesImagesSync) rebuilds the storage tables and the key-to-resource
 * map, and almost every public lookup first joins that thread, so readers never see a reload
 * half-done. replaceAllSmileyCodesByImages merges the transport's table with the '$' table, finds
 * codes in a lowercased copy of the message and attaches ImageSpans whose bitmaps come through an
 * LRU cache of scaled images. The rage-face helpers read the '#' items and the storage's
 * code-to-URL mapping to detect codes or URLs and to swap between them.
 */
package de.evrizo.im.util.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import androidx.collection.LruCache;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SmileysStorage;
import de.evrizo.im.util.UIUtils;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SmileysManager {

    /**
     * Per-transport item lists built once by getSmileyItemsByTransport and then returned as the
     * same list on later calls.
     */
    private static final Hashtable<Character, ArrayList<SmileyItem>> smileyItems = new Hashtable<>();

    private static final SmileysStorage SMILEYS_STORAGE = new SmileysStorage();

    /**
     * Set only while a reload runs, and cleared by that thread when it finishes; volatile so
     * waiting threads see the current value.
     */
    private static volatile Thread smilesLoadingThread = null;
    /**
     * Scaled smiley bitmaps keyed by drawable resource id, with a budget counted in bytes through
     * sizeOf.
     */
    private static final LruCache<Integer, Bitmap> smileysBitmapsCache;

    static {
        int cacheSize;
        try {
            ActivityManager activityManager = (ActivityManager) IMplusApp.getInstance().getSystemService( Context.ACTIVITY_SERVICE );
            // A sixteenth of the app heap class in bytes, e.g. a memory class of 64 gives 64 *
            // 1024 * 1024 / 16 = 4,194,304 bytes; if the service lookup throws, 500,000 bytes are
            // used instead.
            cacheSize = activityManager.getMemoryClass() * 1024 * 1024 / 16;
        } catch (Exception e) {
            cacheSize = 500000;
        }
        Logger.d("Smileys cache size: " + cacheSize);
        smileysBitmapsCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                // Bytes per row times row count, so entries are weighed in the same byte unit as
                // the cache size.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Maps a smiley key to its drawable id; a reload replaces the whole map rather than changing
     * it in place.
     */
    private static Hashtable<String, Integer> allSmileys = new Hashtable<>();

    /**
     * Keys not in the map get the rose drawable rather than an error.
     */
    public static int getSmileId(String key) {
        joinSmilesLoadingThread();
        if (allSmileys.containsKey(key))
            return allSmileys.get(key);
        return R.drawable.smiley_rose;
    }

    /**
     * Returns the code of the first table row whose description matches the item's name, ignoring
     * case, or ":-)" when none matches.
     */
    public static String getString(char transportType, SmileyItem item) {
        joinSmilesLoadingThread();

        String[][] descToSmileArray = SMILEYS_STORAGE.getDescToSmileByTransport(transportType);

        for (int i = 0; i < descToSmileArray.length; i++)
            if (StringUtils.equalsIgnoreCase(descToSmileArray[i][0], item.getName()))
                return descToSmileArray[i][1];

        return ":-)";
    }

    /**
     * Replace all text smiles by bitmaps in current message.
     *
     * @param msgStr Current message.
     * @return Number of replaced smiles.
     */
    public static int replaceAllSmileyCodesByImages(Spannable msgStr, Context context, char transportType) {
        joinSmilesLoadingThread();

        // A text shorter than two characters cannot hold a code, so it returns 0 early.
        if (msgStr.length() < 2)
            return 0;

        if (context == null && IMplusApp.getInstance() != null) {
            context = IMplusApp.getInstance().getApplicationContext();
        }

        // URL span ranges are read from the original spans so that codes inside links can be
        // skipped below.
        Vector<int[]> urisPos = getUrlSpanPosition(msgStr);

        String messageOriginal = msgStr.toString();
        // Matching runs on a lowercased copy; it keeps the same offsets as msgStr, so span
        // positions found here are applied to the original text.
        StringBuilder message = new StringBuilder(messageOriginal.toLowerCase());

        // Each row holds the resource key in [0] and the code text in [1]; transport rows come
        // before rage-face rows, so earlier rows claim text first.
        String[][] allSmilesMap = getAvailableSmiles(transportType);
        int sizeSmile = allSmilesMap.length;

        // the smilies that are present in the message
        Vector<Integer> availableSmilies = new Vector<>();

        // First pass keeps only the rows whose code occurs somewhere, so the costlier scan below
        // runs just for those.
        for (int i = 0; i < sizeSmile; i++) {
            String smile2replace = allSmilesMap[i][1];
            if (message.indexOf(smile2replace) >= 0 || message.indexOf(smile2replace.toLowerCase()) >= 0
                    || message.indexOf(smile2replace.toUpperCase()) >= 0) {
                availableSmilies.add(i);
            }
        }

        int numberOfReplacedSmiles = 0;
        for (int availSmileyNum : availableSmilies) {
            String smile2replace = allSmilesMap[availSmileyNum][1].toLowerCase();
            int keyLen = smile2replace.length();
            int currentPosition = 0;

            // Only for transport 'F'. The check reads the original text and compares with "HTTP",
            // ignoring case.
            boolean smileyIsColon = transportType == 'F' && StringUtils.equals(smile2replace, ":/");

            // Scans each occurrence in turn; currentPosition always advances by the code length,
            // so the loop ends.
            while ((currentPosition = message.indexOf(smile2replace, currentPosition)) >= 0) {
                boolean contains = false;
                for (int[] numbers : urisPos) {
                    // The range check is inclusive at both ends, so a match that starts exactly at
                    // a span's end offset is also skipped.
                    if (currentPosition >= numbers[0] && currentPosition <= numbers[1]) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    // Matches inside URLs are left as text and not added to the returned count.
                    currentPosition += keyLen;
                } else {
                    // do not replace :/ - it is not a smile, it is part of url
                    if (smileyIsColon && currentPosition >= 4 && StringUtils.equalsIgnoreCase(messageOriginal.substring(currentPosition -
                            4, currentPosition), "HTTP")) {
                        currentPosition += keyLen;
                        continue;
                    }

                    // messageStr replace every item with spaces to save the indices
                    char[] replace = new char[keyLen];
                    Arrays.fill(replace, ' ');
                    String repl = new String(replace);
                    message.replace(currentPosition, currentPosition + keyLen, repl);
                    String smileTxtResId = allSmilesMap[availSmileyNum][0];
                    Bitmap smileyBmp = loadScaledSmileyBitmapByKey(smileTxtResId);
                    if (smileyBmp == null) {
                        // With no bitmap, the rest of this code's occurrences stay as text and the
                        // scan moves on to the next code; the current match stays blanked in the
                        // copy.
                        break;
                    }
                    ImageSpan span = new ImageSpan(context, smileyBmp);
                    int end = currentPosition + keyLen;
                    if (msgStr instanceof SpannableString) {
                        SpannableString spannableString = (SpannableString) msgStr;
                        // The end offset is held within the text length, and the start is then
                        // held at or before that end.
                        if (end > spannableString.length()) {
                            end = spannableString.length();
                        }
                    }
                    if (currentPosition > end) {
                        currentPosition = end;
                    }
                    try {
                        msgStr.setSpan(span, currentPosition, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        numberOfReplacedSmiles++;
                    } catch (IndexOutOfBoundsException e) {
                        Logger.e("Error while inserting smile", e);
                    }
                    currentPosition += keyLen;
                }
            }
        }
        return numberOfReplacedSmiles;
    }


    /**
     * Builds a new array of the transport's rows followed by the '$' rows, e.g. 40 and 10 rows
     * give 50; the rows are not copied, so both share the storage's inner arrays.
     */
    private static String[][] getAvailableSmiles(char transportType) {
        String[][] smileToDescArr = SMILEYS_STORAGE.getSmileToDescByTransport(transportType);
        String[][] rageFacesSmileToDescArr = SMILEYS_STORAGE.getSmileToDescByTransport('$');
        String[][] allSmilesMap = new String[smileToDescArr.length + rageFacesSmileToDescArr.length][2];
        // copy default smileys data into the new array
        System.arraycopy(smileToDescArr,
                0,
                allSmilesMap,
                0,
                smileToDescArr.length);

        // copy rageFaces data into the new array
        for (int i = smileToDescArr.length, j = 0; i < allSmilesMap.length; i++, j++) {
            allSmilesMap[i] = rageFacesSmileToDescArr[j];
        }
        return allSmilesMap;
    }

    /**
     * Collects the start and end offsets of all URL spans in the text.
     *
     * @param spannable Text to inspect.
     * @return URI offsets.
     */
    private static Vector<int[]> getUrlSpanPosition(Spannable spannable) {
        int buffer = 0;
        URLSpan[] span = spannable.getSpans(buffer, spannable.length(), URLSpan.class);
        Vector<int[]> ints = new Vector<>(span.length);
        for (URLSpan u : span) {
            ints.add(new int[]{spannable.getSpanStart(u), spannable.getSpanEnd(u)});
        }
        return ints;
    }

    /**
     * The first call for a transport builds one item per distinct description, keeping the first
     * code listed for it, and stores the list; later calls return that list.
     */
    public static ArrayList<SmileyItem> getSmileyItemsByTransport(char transport) {
        joinSmilesLoadingThread();

        if (smileyItems.get(transport) != null)
            return smileyItems.get(transport);

        Hashtable<String, String> uniqueCheckerHashtable = new Hashtable<>();
        ArrayList<SmileyItem> tableSmileysItems = new ArrayList<>();
        String[][] descToSmileArray = SMILEYS_STORAGE.getDescToSmileByTransport(transport);
        for (int i = 0; i < descToSmileArray.length; i++) {
            if (uniqueCheckerHashtable.get(descToSmileArray[i][0]) == null) {
                SmileyItem item = new SmileyItem(getSmileId(descToSmileArray[i][0]), descToSmileArray[i][0], descToSmileArray[i][1]);
                tableSmileysItems.add(item);
                uniqueCheckerHashtable.put(descToSmileArray[i][0], descToSmileArray[i][0]);
            }
        }

        smileyItems.put(transport, tableSmileysItems);

        return tableSmileysItems;
    }

    /**
     * Starts the reload on its own thread and returns without waiting; it joins any reload already
     * running first, so at most one runs at a time from here.
     */
    public static void updateSmylesImagesSync() {

        joinSmilesLoadingThread();

        smilesLoadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateSmylesImages();
                smilesLoadingThread = null;
            }
        }, "updateSmylesImages");

        smilesLoadingThread.start();

    }

    private static void joinSmilesLoadingThread() {
        // Reads the volatile field once into a local, so a null set by the finishing thread cannot
        // slip in between the check and the join.
        Thread loadingThread = smilesLoadingThread;
        if (loadingThread != null) {
            try {
                loadingThread.join();
            } catch (InterruptedException e) {
                // When interrupted, the wait ends and the caller goes on with whatever map and
                // tables are current.
                Logger.e("Smiles Loading thread interrupted");
            }
        }
    }

    private static void updateSmylesImages() {
        // The cache is cleared first because it is keyed only by resource id, so bitmaps scaled by
        // an earlier factor would otherwise stay in use.
        clearCache();
        SMILEYS_STORAGE.initStorage();
        allSmileys = SMILEYS_STORAGE.fillResources();
    }

    /**
     * Unknown keys give a null id and so a null bitmap.
     */
    public static Bitmap loadScaledSmileyBitmapByKey(String key) {
        if (key == null) {
            return null;
        }
        Integer resId = allSmileys.get(key);
        return loadAndScaleSmileyBitmap(key, resId);
    }

    public static Bitmap loadAndScaleSmileyBitmapByResId(Integer resId) {
        return loadAndScaleSmileyBitmap(null, resId);
    }

    /**
     * The key is used only in the log message; a null key makes the message show the resource id.
     */
    private static Bitmap loadAndScaleSmileyBitmap(String smileyKeyForLog, Integer smileySrcResId) {
        Bitmap smileBitmap = null, resultScaledBitmap = null;
        if (smileySrcResId == null) {
            return null;
        }
        String resSmileOrRageFace = smileyKeyForLog != null ? " key: " + smileyKeyForLog : " resId: " + smileySrcResId;
        try {
            Bitmap cached;

            // A cached bitmap is returned as it is, with no check against the current scale
            // factor.
            if ((cached = smileysBitmapsCache.get(smileySrcResId)) != null) {
                return cached;
            }

            smileBitmap = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), smileySrcResId);
            if (smileBitmap == null) {
                return null;
            }

            float smileyStyle = SettingsManager.getSmyleStyle();
            // Scales both sides by the style factor and truncates, e.g. a 20x20 image at 1.5
            // becomes 30x30.
            resultScaledBitmap = Bitmap.createScaledBitmap(smileBitmap,
                    (int) (smileBitmap.getWidth() * smileyStyle),
                    (int) (smileBitmap.getHeight() * smileyStyle),
                    true);
            if (resultScaledBitmap != null) {
                smileysBitmapsCache.put(smileySrcResId, resultScaledBitmap);
            }
        } catch (OutOfMemoryError oome) {
            Logger.w("OutOfMemoryError while loading smile: " + resSmileOrRageFace);
            if (SettingsManager.needShowSmiles()) {
                String advice = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.out_of_memory_advice_disable_smiles);
                UIUtils.showOutOfMemoryAdviceIfNeeded(advice);
            }
            return null;
        } finally {
            // in any case recycle smile bitmap it's not needed in current method any more
            if (smileBitmap != null && !smileBitmap.isRecycled() && !smileBitmap.equals(resultScaledBitmap)) {
                smileBitmap.recycle();
            }
        }
        return resultScaledBitmap;
    }

    // methods for support rageFaces

    public static boolean isContainsRageFaces(String msgBody) {
        return isContainsRageFacesUrls(msgBody) || isContainsRageFacesCodes(msgBody);
    }

    public static boolean isContainsRageFacesCodes(String msgBody) {
        // True as soon as any '#' item's code occurs in the text; a null body gives false.
        ArrayList<SmileyItem> smileys = getSmileyItemsByTransport('#');
        for (SmileyItem smiley : smileys) {
            if (StringUtils.indexOf(msgBody, smiley.getValue()) != -1) {
                return true;
            }
        }
        return false;
    }

    public static boolean isContainsRageFacesUrls(String msgBody) {
        Hashtable<String, String> mapping = SMILEYS_STORAGE.getRageFacesUrlMaping();
        for (String rageFaceCode : mapping.keySet()) {
            if (StringUtils.contains(msgBody, mapping.get(rageFaceCode))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one resource id per occurrence, grouped in item order rather than in the order they
     * appear in the text.
     */
    public static List<Integer> getRageFaceResId(String msgBody) {
        ArrayList<Integer> result = new ArrayList<>();
        ArrayList<SmileyItem> smileyItemsByTransport = getSmileyItemsByTransport('#');
        for (SmileyItem smiley : smileyItemsByTransport) {
            int currentPosition = 0;
            String str2Find = smiley.getValue();
            while ((currentPosition = msgBody.indexOf(str2Find, currentPosition)) >= 0) {
                result.add(smiley.getResid());
                currentPosition += str2Find.length();
            }
        }
        return result;
    }

    public static String replaceUrls2RageFaces(String msgBody) {
        Hashtable<String, String> mapping = SMILEYS_STORAGE.getRageFacesUrlMaping();
        for (String rageFaceCode : mapping.keySet()) {
            String url = mapping.get(rageFaceCode);
            // Empty URLs are skipped so that they cannot match every message.
            if (StringUtils.isNotEmpty(url) && StringUtils.contains(msgBody, url)) {
                msgBody = msgBody.replace(url, rageFaceCode);
            }
        }
        return msgBody;
    }

    public static String replaceRageFaces2Urls(String msgBody) {
        Hashtable<String, String> mapping = SMILEYS_STORAGE.getRageFacesUrlMaping();
        for (String rageFaceCode : mapping.keySet()) {
            String url = mapping.get(rageFaceCode);
            // Swaps each code for its URL; with a null mapped URL the swap would throw.
            if (StringUtils.contains(msgBody, rageFaceCode)) {
                msgBody = msgBody.replace(rageFaceCode, url);
            }
        }
        return msgBody;
    }

    public static String replaceRageFaces2Spaces(String msgBody) {
        Hashtable<String, String> mapping = SMILEYS_STORAGE.getRageFacesUrlMaping();
        for (String rageFaceCode : mapping.keySet()) {
            if (StringUtils.contains(msgBody, rageFaceCode)) {
                // Removes each code outright; it replaces it with an empty string, not with a
                // space.
                msgBody = msgBody.replace(rageFaceCode, "");
            }
        }
        return msgBody;
    }

    // END methods for support rageFaces

    public static void clearCache() {
        smileysBitmapsCache.evictAll();
    }
}
