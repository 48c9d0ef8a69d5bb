/*
 * Singleton that reads the Android contacts provider into DeviceContact lists (all phone rows,
 * email rows, hidden rows and a capped list of suggested SMS contacts), loads contact photos, and
 * keeps a display-name to contact-id cache that getAllContacts, getEmailContacts and
 * getHiddenContacts fill. After register(), it observes contact changes and BEEP ('B') transport
 * events. Either kind of event can post updateTask to the GUI handler with a 2 s delay, replacing
 * any earlier post, and updateTask hands the send of the BEEP contact list to a single-thread
 * executor. While a 'B' contact list is arriving, change events are suppressed and each received
 * element whose name is in the cache gets a custom IM data row holding its ID; the end of the list
 * lifts the suppression and empties the cache.
 */
package de.evrizo.im.util.managers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactSource;
import de.evrizo.im.net.ConnectivityReceiver;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.StringUtils;

public class DeviceContactsManager extends ContentObserver {

   /**
    * Created eagerly with the class, so every caller shares one cache and one observer
    * registration.
    */
   private static final DeviceContactsManager instance = new DeviceContactsManager();

   /**
    * Makes register() and unregister() no-ops when repeated.
    */
   private boolean isRegistered;
   /**
    * Kept so unregister() can remove the same listener instance it added.
    */
   private NetListener netListener;
   /**
    * Assigned in register(); updateTask is posted here, and removeCallbacks before each post means
    * a burst of events within 2 s leads to a single run.
    */
   private Handler guiThread;
   /**
    * A single thread, so contact-list sends never overlap; it is shut down in unregister(), and a
    * later submit then throws RejectedExecutionException, which updateTask catches.
    */
   private ExecutorService updateThread;
   private Runnable updateTask;
   /**
    * Future of the last submitted send; cancelled before a new submit and whenever a change event
    * arrives while events are suppressed.
    */
   private Future updatePending;
   /**
    * Set only by connectionSuccessful when the last full refresh is older than timeDifference; the
    * send job passes its negation to sendBeepContactList and then resets it, and onChange leaves
    * it untouched.
    */
   private boolean fullRefresh;
   /**
    * True from the first 'B' contact-list element until the end-of-list callback.
    */
   private boolean suppressEventsProcessing;
   /**
    * Display name to contact id; a duplicate name keeps the id of the last row read, and an entry
    * stays until Clear().
    */
   private HashMap<String, Integer> lstContactIds;
   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms.
    */
   private final long timeDifference = 1000 * 60 * 60 * 24; //1 day

   private DeviceContactsManager() {
      // With a null handler, ContentObserver calls onChange on whichever thread delivers the
      // notification instead of posting it to a looper.
      super(null);
      lstContactIds = new HashMap<String, Integer>();
   }

   public static DeviceContactsManager getInstance() {
      return instance;
   }

   /**
    * Returns -1 when the cursor is null, when a query error occurs, and also when no contact
    * matches, because the count is read only after moveToNext succeeds.
    */
   public int getPhoneContactsCount() {
      int count = -1;
      Cursor phones = null;
      try {
         Uri uri = ContactsContract.Contacts.CONTENT_URI;
         String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
         // Unless the setting allows hidden groups, only contacts in visible groups are counted,
         // which matches the filter in getPhoneContacts.
         if (!SettingsManager.getShowHiddenDeviceCLGroups()) {
            selection += " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";    //filter out hidden groups contacts
         }
         phones = IMplusApp.getInstance().getContentResolver().query(uri, null, selection, null, null);
         if (phones != null && phones.moveToNext()) {
            count = phones.getCount();
         }
      }
      catch (Exception e) {
         Logger.e("Loading device contacts count error", e);
      }
      finally {
         if (phones != null) {
            phones.close();
         }
      }
      return count;
   }

   /**
    * Builds one DeviceContact per phone data row, so a contact with two numbers appears twice, in
    * ascending starred / times-contacted / photo-id order; on a query error the rows gathered so
    * far are returned.
    */
   public ArrayList<DeviceContact> getAllContacts() {

      ArrayList<DeviceContact> deviceContacts = new ArrayList<DeviceContact>();
      Cursor phones = null;
      try {
         phones = getPhoneContacts(IMplusApp.getInstance().getContentResolver(), -1, false);
         if (phones != null) {
            while (phones.moveToNext()) {
               final int contactId = phones.getInt(phones.getColumnIndex(Phone.CONTACT_ID));
               String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
               String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
               deviceContacts.add(new DeviceContact(contactId, name, phoneNumber, null, null));
               // Caches the name so that loadContactPhoto and contactListElementReceived can later
               // resolve this contact without a query.
               lstContactIds.put(name, contactId);
               // Yields between rows, which lets other threads run during a long scan.
               Thread.yield();
            }
         } else {
            Logger.w("getAllContacts cursor is null");
         }
      }
      catch (Exception e) {
         Logger.e("Loading device contacts error", e);
      }
      finally {
         if (phones != null) {
            phones.close();
         }
      }
      return deviceContacts;
   }

   /**
    * Deduplicates by email address and stops at xmax distinct entries; with xmax = 10, at most 30
    * rows are read and at most 10 contacts are returned.
    */
   public ArrayList<DeviceContact> getEmailContacts(int xmax) {

      HashMap<String, DeviceContact> deviceContacts = new HashMap<String, DeviceContact>(xmax);
      Cursor phones = null;
      try {
         ContentResolver cr = IMplusApp.getInstance().getContentResolver();
         // Reads three times the wanted count, because rows with an empty name, rows whose name
         // equals the address, and repeated addresses are skipped.
         phones = getRawEmailContacts(cr, xmax * 3);
         if (phones != null) {
            while (phones.moveToNext()) {
               final int contactId = phones.getInt(phones.getColumnIndex(Email.CONTACT_ID));
               String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
               String email = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
               // The name filter drops entries that would only show the address itself; the
               // containsKey check keeps the first row for each address.
               if (StringUtils.isNotEmpty(name) && !StringUtils.equals(email, name) && !deviceContacts.containsKey(email)) {
                  deviceContacts.put(email, new DeviceContact(contactId, name, null, email, false, DeviceContactSource.EMAIL, null));
                  // Checked after the put, so with xmax 0 the first accepted row already ends the
                  // scan; the return inside try still closes the cursor in finally.
                  if (deviceContacts.size() >= xmax) {
                     return new ArrayList<DeviceContact>(deviceContacts.values());
                  }
               }
               // Runs for skipped rows too, but not for the row that fills the map, because the
               // early return comes first.
               lstContactIds.put(name, contactId);
               Thread.yield();
            }
         } else {
            Logger.w("getEmailContacts cursor is null");
            return new ArrayList<DeviceContact>(deviceContacts.values());
         }
      }
      catch (Exception e) {
         Logger.e("Loading Email contacts error", e);
      }
      finally {
         if (phones != null) {
            phones.close();
         }
      }
      return new ArrayList<DeviceContact>(deviceContacts.values());
   }

   /**
    * Fills a map keyed by phone number in three passes: numbers of contacts that have a raw
    * contact with the com.whatsapp account type, then starred phone rows, then rows whose contact
    * has a photo. Each pass skips numbers already in aContactList or in the map, and numbers of
    * five characters or fewer.
    */
   public ArrayList<DeviceContact> getSMSContacts(ArrayList<ContactListElement> aContactList, int xmax) {
      HashMap<String, DeviceContact> deviceContacts = new HashMap<String, DeviceContact>(xmax);
      Cursor phones = null, whatsAppContacts = null;
      try {
         Logger.d("loading WhatsApp contacts...");
         // The -1 limit adds no LIMIT clause, so every matching raw contact is read.
         whatsAppContacts = getWhatsAppContacts(IMplusApp.getInstance().getContentResolver(), -1);
         while (whatsAppContacts.moveToNext()) {
            deviceContacts = addContactById(whatsAppContacts.getInt(whatsAppContacts.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)), deviceContacts, aContactList, xmax);
            Thread.yield();
         }
         Logger.d(deviceContacts.size() + " contacts found");
         if (deviceContacts.size() < xmax) {
            // true reverses the ordering, so starred rows come first, then the most contacted,
            // then higher photo ids.
            phones = getPhoneContacts(IMplusApp.getInstance().getContentResolver(), -1, true);
            if (phones != null) {
               if (deviceContacts.size() < xmax) {
                  Logger.d("loading starred contacts");
                  // The first pass over the phone cursor keeps starred rows only and tags them
                  // STARRED.
                  deviceContacts = addContacts(phones, deviceContacts, aContactList, xmax, true, false);
                  Logger.d(deviceContacts.size() + " contacts found");
                  if (deviceContacts.size() < xmax && deviceContacts.size() < xmax) {
                     Logger.d("loading contacts with avatars");
                     // rewind so that the next pass starts with the first row
                     phones.moveToPosition(-1);
                     // The second pass over the same rows checks only for a photo and tags
                     // accepted rows PICTURE; numbers already taken in the starred pass are
                     // skipped by the map check.
                     deviceContacts = addContacts(phones, deviceContacts, aContactList, xmax, false, true);
                     Logger.d(deviceContacts.size() + " contacts found");
                  }
               }
            } else {
               Logger.w("getSMSContacts cursor is null");
               return new ArrayList<DeviceContact>(deviceContacts.values());
            }
         }
      }
      catch (Exception e) {
         Logger.e("Loading SMS contacts error", e);
      }
      finally {
         if (phones != null) {
            phones.close();
         }
         if (whatsAppContacts != null) {
            whatsAppContacts.close();
         }
      }
      return new ArrayList<DeviceContact>(deviceContacts.values());
   }

   /**
    * Reads phone rows outside visible groups and, for each row, runs a separate query for the
    * account name of the contact's first raw contact.
    */
   public ArrayList<DeviceContact> getHiddenContacts() {

      ArrayList<DeviceContact> deviceContacts = new ArrayList<DeviceContact>();

      Cursor phones = null;
      try {
         phones = getHiddenPhoneContacts(IMplusApp.getInstance().getContentResolver());  //must be hidden
         if (phones != null) {
            while (phones.moveToNext()) {
               final int contactId = phones.getInt(phones.getColumnIndex(Phone.CONTACT_ID));
               String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
               String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
               // One extra provider query per row; the account name is an empty string when no raw
               // contact row is found.
               String accountName = getContactAccountName(contactId, IMplusApp.getInstance().getContentResolver());
               deviceContacts.add(new DeviceContact(contactId, name, phoneNumber, null, accountName));
               lstContactIds.put(name, contactId);
               Thread.yield();
            }
         } else {
            Logger.w("getHiddenContacts cursor is null");
         }
      }
      catch (Exception e) {
         Logger.e("Loading device contacts error", e);
      }
      finally {
         if (phones != null) {
            phones.close();
         }
      }
      return deviceContacts;
   }

   /**
    * A contact id of -1 is resolved through the name cache first; only names missing from the
    * cache fall back to a query by exact display name.
    */
   public Bitmap loadContactPhoto(int id, String contactName) {
      if (id == -1) {
         if (!lstContactIds.containsKey(contactName)) {
            Logger.d("contacts device id=-1, so avatar will be loaded by name: " + contactName);
            return loadContactPhotoByName(contactName);
         } else {
            id = lstContactIds.get(contactName);
            Logger.d("contacts device id=-1, but id found in already loaded contacts: " + id + ", name: " + contactName);
         }
      }
      // Covers a cached id of -1, which would otherwise be passed on to the photo URI.
      if (id == -1) {
         return null;
      }
      return loadContactPhoto(id);
   }

   /**
    * Empties the name cache; also called when a BEEP contact list has been fully received.
    */
   public void Clear() {
      lstContactIds.clear();
   }

   /**
    * Exact DISPLAY_NAME match that returns the first _ID found, or -1 when there is none or on
    * error; String.valueOf turns a null name into the text "null".
    */
   public int getContactId(String name) {
      int id = -1;
      Cursor phones = null;
      try {
         Uri uri = ContactsContract.Contacts.CONTENT_URI;
         String[] projection = new String[]{
               ContactsContract.Contacts._ID,
         };
         String selection = ContactsContract.Contacts.DISPLAY_NAME + " = ?";
         String[] selectionArgs = {String.valueOf(name)};
         phones = IMplusApp.getInstance().getContentResolver().query(uri,
               projection,
               selection,
               selectionArgs, null);

         if (phones != null) {
            if (phones.moveToNext()) {
               id = phones.getInt(phones.getColumnIndex(ContactsContract.Contacts._ID));
            }
         } else {
            Logger.w("getContactId cursor is null");
         }
      }
      catch (Exception e) {
         Logger.e("Loading device contact by name error", e);
      }
      finally {
         if (phones != null) {
            phones.close();
         }
      }
      return id;
   }

   /**
    * Static and independent of the cache; it uses the provider's filter URI, so what counts as a
    * match is decided by the provider rather than by an exact name comparison.
    */
   public static boolean isContactExist(String name) {

      boolean result = false;
      Cursor contactLookup = null;
      try {
         String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
         // Uri.encode escapes the name so that it forms a single path segment.
         Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name));
         contactLookup = IMplusApp.getInstance().getContentResolver().query(uri, projection, null, null, null);
         if (contactLookup != null) {
            if (contactLookup.moveToFirst()) {
               result = true;
            }
         } else {
            Logger.w("isContactExist cursor is null");
         }
      }
      catch (Exception e) {
         Logger.e("Loading device contacts error", e);
      }
      finally {
         if (contactLookup != null) {
            contactLookup.close();
         }
      }
      return result;
   }

//region Private Methods

   //region Loaders
   private Bitmap loadContactPhoto(int id) {
      Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
      // try-with-resources closes the stream on every path; a null stream means the contact has no
      // photo.
      try (InputStream photoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(IMplusApp.getInstance().getContentResolver(), contactUri)) {
         if (photoInputStream == null) {
            return null;
         }
         return BitmapFactory.decodeStream(photoInputStream);
      }
      catch (Exception e) {
         Logger.w("Error in loadContactPhoto()", e);
      }
      return null;
   }

   /**
    * Several contacts can share a name, so each id is tried in turn and the first one that yields
    * a decodable bitmap wins.
    */
   private Bitmap loadContactPhotoByName(String name) {
      Bitmap result = null;
      Cursor phones = null;
      try {
         Uri uri = ContactsContract.Contacts.CONTENT_URI;
         String[] projection = new String[]{
               ContactsContract.Contacts._ID
         };
         // Limited to contacts with a phone number, like the counts and lists built from phone
         // rows.
         String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + ContactsContract.Contacts.DISPLAY_NAME + " = ?";
         String[] selectionArgs = {String.valueOf(name)};
         phones = IMplusApp.getInstance().getContentResolver().query(uri,
               projection,
               selection,
               selectionArgs, null);
         if (phones != null) {
            while (phones.moveToNext()) {
               int id = phones.getInt(phones.getColumnIndex(ContactsContract.Contacts._ID));
               Bitmap b = loadContactPhoto(id);
               if (b != null) {
                  result = b;
                  break;
               }
            }
         } else {
            Logger.w("getContactId cursor is null");
         }
      }
      catch (Exception e) {
         Logger.e("Loading device contact by name error", e);
      }
      finally {
         if (phones != null) {
            phones.close();
         }
      }
      return result;
   }
   //endregion

   //region Cursors
   private Cursor getPhoneContacts(ContentResolver cr, int x, boolean lifoSortOrder) {
      Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
      String[] projection = new String[]{
            Phone.CONTACT_ID,
            Phone.DISPLAY_NAME,
            Phone.STARRED,
            Phone.NUMBER
      };
      // A null selection returns rows from every group.
      String selection = !SettingsManager.getShowHiddenDeviceCLGroups() ? ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1" : null;
      String orderPostfix = lifoSortOrder ? "DESC" : "ASC";
      // For example, lifo true gives "starred DESC, times_contacted DESC, photo_id DESC" (with the
      // platform's column names).
      String sortOrder = Phone.STARRED + " " + orderPostfix + ", " + Phone.TIMES_CONTACTED + " " + orderPostfix + ", " + Phone.PHOTO_ID + " " + orderPostfix;
      // A positive x appends a LIMIT clause to the sort order; the callers here pass -1, so no
      // limit applies.
      if (x > 0) {
         sortOrder += " LIMIT " + x;
      }
      return cr.query(uri, projection, selection, null, sortOrder);
   }

   private Cursor getHiddenPhoneContacts(ContentResolver cr) {
      Uri uri2 = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
      final String[] projection = new String[]{
            Phone.CONTACT_ID,
            Phone.DISPLAY_NAME,
            Phone.STARRED,
            Phone.NUMBER,
            RawContacts.ACCOUNT_NAME
      };
      // 0 selects rows only from contacts outside every visible group.
      String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 0";    //must be hidden
      return cr.query(uri2, projection, selection, null, null);
   }

   private Cursor getRawEmailContacts(ContentResolver cr, int x) {
      Uri uri2 = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
      final String[] projection = new String[]{
            Email.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            Email.DATA,
      };
      // The name is the primary sort key, so starred and times contacted only order rows that
      // share a name.
      String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " DESC, " + Email.STARRED + " DESC, " + Email.TIMES_CONTACTED + " DESC";
      if (x > 0) {
         sortOrder += " LIMIT " + x;
      }
      return cr.query(uri2, projection, null, null, sortOrder);
   }

   private Cursor getWhatsAppContacts(ContentResolver cr, int x) {
      Uri uri = ContactsContract.RawContacts.CONTENT_URI;
      String[] projection = new String[]{
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
      };
      // Sorting by account name gives a stable order; the same contact id can appear once per raw
      // contact, and duplicates are caught by number in addContactById.
      String sortOrder = ContactsContract.RawContacts.ACCOUNT_NAME + " DESC";
      if (x > 0) {
         sortOrder += " LIMIT " + x;
      }
      String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
      String[] selectionArgs = {"com.whatsapp"};
      return cr.query(uri, projection, selection, selectionArgs, sortOrder);
   }

   //return HashMap<PhoneNum,DeviceContact> matching conditions
   private HashMap<String, DeviceContact> addContacts(Cursor phones, HashMap<String, DeviceContact> aDeviceContacts, ArrayList<ContactListElement> aContactList,
                                                          int xmax,
                                                          boolean filterOnlyStared,
                                                          boolean filterOnlyWithAvatar) {
      // Returns the given map unchanged, so callers can always reassign the result.
      if (phones == null) {
         Logger.w("addContacts cursor is null");
         return aDeviceContacts;
      }
      // Reads from the cursor's current position; a caller making a second pass must rewind first.
      while (phones.moveToNext()) {
         int contactId = phones.getInt(phones.getColumnIndex(Phone.CONTACT_ID));
         String name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
         boolean isFavourite = phones.getInt(phones.getColumnIndex(Phone.STARRED)) > 0;
         String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
         // The starred test comes before the photo test, so the starred pass never decodes a
         // bitmap.
         if (filterOnlyStared && !isFavourite) {
            continue;
         }
         if (filterOnlyWithAvatar) {
            // The photo is decoded only to test whether one exists and is then discarded, once for
            // every row checked.
            Bitmap b = loadContactPhoto(contactId);
            if (b == null) {
               continue;
            }
         }
         if (!containsInCL(aContactList, phoneNumber) && !aDeviceContacts.containsKey(phoneNumber)) {
            // Numbers of five characters or fewer are skipped, and skipped rows do not count
            // toward xmax.
            if (phoneNumber.length() > 5) {
               DeviceContact dc;
               if (filterOnlyStared) {
                  dc = new DeviceContact(contactId, name, phoneNumber, DeviceContactSource.STARRED, null);
               } else {
                  dc = new DeviceContact(contactId, name, phoneNumber, DeviceContactSource.PICTURE, null);
               }
               aDeviceContacts.put(phoneNumber, dc);
               // Checked after the insert, so this pass stops as soon as the map reaches xmax.
               if (aDeviceContacts.size() >= xmax) {
                  break;
               }
            }
         }
         Thread.yield();
      }
      return aDeviceContacts;
   }

   /**
    * Queries the phone rows of one contact and adds each new number tagged WHATSAPP; it returns
    * the same map it was given.
    */
   private HashMap<String, DeviceContact> addContactById(int contactId, HashMap<String, DeviceContact> aDeviceContacts, ArrayList<ContactListElement> aContactList, int xmax) {
      Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
      String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            Phone.NUMBER
      };
      String selection = Phone.CONTACT_ID + " = ?";
      String[] selectionArgs = {String.valueOf(contactId)};
      Cursor phones = IMplusApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, null);
      try {
      while (phones.moveToNext()) {
         String name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
         String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
         if (!containsInCL(aContactList, phoneNumber) && !aDeviceContacts.containsKey(phoneNumber) && phoneNumber.length() > 5) {
            DeviceContact dc = new DeviceContact(contactId, name, phoneNumber, DeviceContactSource.WHATSAPP, null);
            aDeviceContacts.put(phoneNumber, dc);
            // The break only ends this contact's rows; getSMSContacts keeps calling this method
            // for the remaining WhatsApp raw contacts.
            if (aDeviceContacts.size() >= xmax) {
               break;
            }
         } else {
            Logger.d("ignored");
         }
         Thread.yield();
      }
      }
      finally {
         if (phones != null) {
            phones.close();
         }
      }
      return aDeviceContacts;
   }
   //endregion

   private boolean containsInCL(ArrayList<ContactListElement> contactList, String phoneNumber) {

      // Linear scan matching the number against both getID() and getID2(); StringUtils.equals
      // treats two nulls as equal and one null as different.
      for (ContactListElement c : contactList) {
         if (StringUtils.equals(c.getID(), phoneNumber) || StringUtils.equals(c.getID2(), phoneNumber)) {
            return true;
         }
      }
      return false;
   }

//endregion

   //region Events from ContentObserver

   public void register() {

      // Everything below runs once per registration; unregister() resets the flag so a later
      // register() creates a new executor.
      if (isRegistered) {
         return;
      }
      // Descendant notifications are included because notifyForDescendants is true.
      IMplusApp.getInstance().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_LOOKUP_URI, true, this);
      netListener = new NetListener() {
         // Schedules a send only on BEEP connects, and only when a change was deferred or the
         // connection is wifi.
         @Override
         public void connectionSuccessful(char transportID, String accountLogin, byte status) {
            //let's check if last update was long ago
            if (transportID != 'B') {
               return;
            }
            Logger.d("new BEEP transport has been connected.");
            long lastUpdateTime = SettingsManager.getLastBeepFullRefreshCLDate();
            // For example, a last full refresh 25 hours ago gives 25 h > 24 h, so updateByTime is
            // true; a stored 0 means no full refresh has been recorded.
            boolean updateByTime = (lastUpdateTime == 0 || lastUpdateTime + timeDifference < System.currentTimeMillis());
            // "1" is written by onChange when contacts changed while BEEP was disconnected.
            boolean updateByUserRequest = "1".equals(SettingsManager.getStringProperty("deviceclupdatedelayed", "0"));
            Logger.d("updateByTime = " + updateByTime + ", delayedUpdate = " + updateByUserRequest);

            // A deferred change is sent on any network; a refresh due only to age waits for wifi.
            if (updateByUserRequest || ConnectivityReceiver.isWifiConnection()) {
               if (updateByTime || updateByUserRequest) {
                  // A send that is due only because of the deferred flag is not marked full.
                  fullRefresh = updateByTime;
                  guiThread.removeCallbacks(updateTask);
                  guiThread.postDelayed(updateTask, 2000);
                  if (updateByUserRequest) {
                     //reset delay flag
                     SettingsManager.setStringProperty("deviceclupdatedelayed", "0");
                  }
               }
            } else {
               Logger.d("updateByTime rejected. not wifi connection.");
            }
         }

         // Runs for each received element; the cache lookup finds only names cached by
         // getAllContacts, getEmailContacts or getHiddenContacts.
         @Override
         public void contactListElementReceived(ContactListElement cle) {
            if (cle.getTransport() == 'B') {
               // While this is set, onChange cancels pending sends instead of scheduling one,
               // which covers the contact writes made just below.
               suppressEventsProcessing = true;
               int id = getIdInDeviceCLStore(cle.getName());
               if (id != -1) {
                  cle.setIdInDeviceCLStore(id);
                  addOrUpdateBeepData(cle.getIdInDeviceCLStore(), cle.getID());
               }
            }
         }

         @Override
         public void contactListElementEndReceived(TransportDescriptor transport) {
            if (transport.getTrID() == 'B') {
               suppressEventsProcessing = false;
               // The end of the list also empties the name cache, so later elements need the
               // loaders to run again.
               Clear();
            }
         }
      };
      IMplusApp.getTransport().addNetListener(netListener);
      guiThread = IMplusApp.mHandler;
      updateThread = Executors.newSingleThreadExecutor();
      updateTask = new Runnable() {

         @Override
         public void run() {
            if (!IMplusApp.getTransport().isBeepAccountExist()) {
               return;
            }
            if (updatePending != null) {
               // cancel(true) interrupts a send that is still running, so only the newest request
               // goes ahead.
               updatePending.cancel(true);
            }
            try {
               updatePending = updateThread.submit(new Runnable() {
                  @Override
                  public void run() {
                     Logger.d("Update contacts job: checking if we need to resend CL to gate");
                     Vector<TransportDescriptor> transportsTemp = IMplusApp.getTransport().getDescriptorsForTransport('B');
                     if (transportsTemp.size() > 0) {
                        // Uses the login of the first 'B' descriptor only.
                        String accountLogin = transportsTemp.firstElement().getLogin();
                        IMplusApp.getTransport().sendBeepContactList(accountLogin, !fullRefresh, "device-contacts-manager");
                        // Reset after the send, so only one send per scheduled full refresh passes
                        // the negated flag as false.
                        fullRefresh = false;
                     } else {
                        Logger.d("Update contacts job: trsList is empty, ignoring update");
                     }
                  }
               });
            }
            catch (RejectedExecutionException e) {
               Logger.w("update contacts task rejected", e);
            }
         }
      };
      isRegistered = true;
      Logger.d("device CL events listener registered");
   }

   public void unregister() {
      if (!isRegistered) {
         return;
      }
      IMplusApp.getInstance().getContentResolver().unregisterContentObserver(this);
      IMplusApp.getTransport().removeNetListener(netListener);
      // shutdown() lets a running send finish; an updateTask still posted on the handler then hits
      // RejectedExecutionException, which is caught.
      updateThread.shutdown();
      isRegistered = false;
      Logger.d("device CL events listener Unregistered");
   }

   @Override
   public void onChange(boolean bSelfChange) {
      super.onChange(bSelfChange);
      Logger.i("Received deviceContactsOnChange() event");

      // A change during a BEEP list transfer cancels the pending send and is otherwise dropped,
      // without setting the deferred flag.
      if (suppressEventsProcessing) {
         Logger.i("event supressed");
         if (updatePending != null) {
            updatePending.cancel(true);
         }
         return;
      }

      if (IMplusApp.getTransport().isConnected('B')) {
         // A connected BEEP gets a debounced send; a full refresh already scheduled stays full.
         // Otherwise the delayed flag makes the next BEEP connectionSuccessful schedule it, even
         // without wifi.
         guiThread.removeCallbacks(updateTask);
         guiThread.postDelayed(updateTask, 2000);
      } else {
         Logger.d("BEEP is not connected, delaying CL sync");
         //set delay flag
         SettingsManager.setStringProperty("deviceclupdatedelayed", "1");
      }
   }
   //endregion

   private static final String MIMETYPE = "vnd.android.cursor.item/im";
   /**
    * Value written to the custom-protocol column (DATA6); the lookup in addOrUpdateBeepData and
    * the delete in clearAllBeepData both match on it.
    */
   private final String CUSTOM_BEEP_IM = "beep";


   /**
    * Name cache lookup only, with no provider query; -1 when the name is absent.
    */
   private int getIdInDeviceCLStore(String name) {
      final int P_NOT_FOUND = -1;
      if (lstContactIds.containsKey(name)) {
         return lstContactIds.get(name);
      }
      return P_NOT_FOUND;
   }

   /**
    * This method adds a new Beep number to the contact's IM data fields.
    * The function checks whether there already is a Beep number for
    * the same contact and returns without doing anything if such one exists.
    * Otherwise a new one is added to the contact's data fields.
    *
    * @param id         the device contact id, or -1 if none
    * @param contactNum the Beep number to be added
    */
   private void addOrUpdateBeepData(int id, String contactNum) {

      if (id == -1 || StringUtils.isEmpty(contactNum)) {
         return;
      }

      Cursor cursor = null;
      String outNumber = "";
      String msg = "";
      ContentResolver contentResolver = IMplusApp.getInstance().getContentResolver();

      // Uses the first raw contact row the provider returns for the aggregate contact, so the IM
      // row is attached to that one raw contact only.
      int idRaw = getRawIdByContactId(id, contentResolver);
      if (idRaw == -1) {
         return;
      }

      try {
         final String[] PROJ_IM = {Data._ID, Im.DATA};
         // The MIME type is embedded as a literal while the raw id and protocol are bound as
         // arguments.
         final String WHERE_IM = Data.RAW_CONTACT_ID + "=? AND " + Im.CUSTOM_PROTOCOL + "=? AND " + Data.MIMETYPE + "='" + MIMETYPE + "'";
         final String[] WHERE_IM_PARAMS = {String.valueOf(idRaw), CUSTOM_BEEP_IM};
         cursor = contentResolver.query(Data.CONTENT_URI, PROJ_IM, WHERE_IM, WHERE_IM_PARAMS, null);
         if (cursor.moveToFirst()) {
            int dataId = cursor.getInt(0);
            outNumber = cursor.getString(1);
            msg = "addOrUpdateBeepData - get nomer for id = " + id + ", it is " + outNumber + ", rawid = " + dataId;
            Logger.d(msg);
         }
      }
      catch (Exception e) {
         msg = "addOrUpdateBeepData error:" + e.getMessage();
         Logger.d(msg);
         // A failed lookup returns without inserting, so a query error never leads to a duplicate
         // row.
         return;
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      boolean cndEqu = !StringUtils.equals(outNumber, contactNum);
      boolean cndNull = !StringUtils.isEmpty(outNumber);
      // This reduces to "no stored number": an empty stored number leads to an insert, while
      // stored "123" with incoming "456" gives (false || true) && (false || false) = false, so
      // nothing is written.
      if ((!cndNull || cndEqu) && (!cndNull || !cndEqu)) {
         insertBeepData(contentResolver, contactNum, idRaw);
      }
   }

   private void insertBeepData(ContentResolver cr, String number, int idRaw) {

      // A one-operation batch; failures are logged and not reported to the caller.
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
      // DATA2 holds Im.TYPE and DATA5 holds Im.PROTOCOL, where -1 is Im.PROTOCOL_CUSTOM; DATA6
      // carries the protocol name matched by the other queries.
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValue(Data.RAW_CONTACT_ID, idRaw)
            .withValue(Data.MIMETYPE, MIMETYPE)
            .withValue(Data.DATA2, 0)
                  //add the IM number
            .withValue(Data.DATA1, number)
            .withValue(Data.DATA3, CUSTOM_BEEP_IM)
                  //custom protocol
            .withValue(Data.DATA5, -1)
                  //custom protocol name
            .withValue(Data.DATA6, CUSTOM_BEEP_IM)
            .build());

      try {
         cr.applyBatch(ContactsContract.AUTHORITY, ops);
      }
      catch (RemoteException e) {
         Logger.d("insertBeepData - RemoteException " + e.getMessage());
      }
      catch (OperationApplicationException e) {
         Logger.d("insertBeepData - OperationApplicationException " + e.getMessage());
      }
   }

   private int getRawIdByContactId(int id, ContentResolver cr) {

      int raw_id = -1;
      Cursor cursor = null;
      try {
         final String[] PROJECTION = new String[]{
               ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID
         };
         // Several raw contacts can share a contact id; only the first row returned is used.
         cursor = cr.query(RawContacts.CONTENT_URI, PROJECTION, RawContacts.CONTACT_ID + " = ?", new String[]{Integer.toString(id)}, null);
         if (cursor.moveToFirst()) {
            raw_id = cursor.getInt(0);
            Logger.d("get raw_id for id = " + id + ", it is " + raw_id);
         }
      }
      catch (Exception e) {
         Logger.d("get raw_id failed for id=" + id + ", " + e.getMessage());
         return -1;
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      // Logs the not-found case separately from query errors; both return -1.
      if (raw_id < 0) {
         Logger.d("get raw_id failed for id=" + id + " - can't find");
         return -1;
      }
      return raw_id;
   }

   /**
    * Returns the account name of the first raw contact, an empty string when there is none or on
    * error, or whatever the column holds, which may be null.
    */
   private String getContactAccountName(int id, ContentResolver cr) {

      String name = "";
      Cursor cursor = null;
      try {
         final String[] PROJECTION = new String[]{
               RawContacts.ACCOUNT_NAME
         };
         cursor = cr.query(RawContacts.CONTENT_URI, PROJECTION, RawContacts.CONTACT_ID + " = ?", new String[]{Integer.toString(id)}, null);
         if (cursor.moveToFirst()) {
            name = cursor.getString(0);
         }
      }
      catch (Exception e) {
         Logger.d("get accoutn name failed for id=" + id + ", " + e.getMessage());
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return name;
   }

   /**
    * Removes every IM data row with this MIME type and the beep custom protocol across all
    * contacts, not just those of one account; errors are only logged.
    */
   public void clearAllBeepData() {
      ContentResolver contentResolver = IMplusApp.getInstance().getContentResolver();
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
      ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
            .withSelection(ContactsContract.Data.MIMETYPE + "= ? and " + Data.DATA6 + "= ?", new String[]{MIMETYPE, CUSTOM_BEEP_IM}).build());
      try {
         contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
      }
      catch (Exception e) {
         Logger.d("An exception occurred when deleting all IM field of Contact.");
      }
   }
}
