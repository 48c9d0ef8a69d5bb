/*
 * Maps contact keys to ContactListElements, keeps them in step with network events, and passes
 * each change to ContactListListeners. The constructor creates a ContactListAdapterData, registers
 * its listener, then attaches an anonymous NetListener to the transport. That listener adds or
 * replaces arriving elements, applies status, psm and display-name changes, and removes deleted
 * contacts. For each account it records whether the end of the status list has come. When it has,
 * contacts of that account left without a status report that round are set to status 6. Most
 * changes and notification loops lock this instance, which is also Hashtable's own monitor.
 */
package de.evrizo.im.model;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DialogManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ContactList extends Hashtable<String, ContactListElement> {

    /**
     * Listeners are notified in the order they were added; addContactListListener ignores
     * duplicates.
     */
    private final Vector<ContactListListener> listeners = new Vector<ContactListListener>();

    private ContactListAdapterData clad = null;

    /**
     * Static, so it is shared by all instances; it makes only the first end-of-status signal run
     * updateVisualState.
     */
    private static boolean isReceivedFirstEnd = false;

    /**
     * Keys that received a status other than 6; updateVisualState checks them against the keys
     * from ContactListStore.
     */
    private final Set<String> cleKeysWithNonOfflineStatuses = new HashSet<String>();

    /**
     * The adapter data is built and its listener registered before the NetListener is attached.
     */
    public ContactList() {
        clad = new ContactListAdapterData();
        clad.initAdapter();
        addContactListListener(clad.getContactListListener());
        IMplusApp.getTransport().addNetListener(new NetListener() {

            // Contact keys that got a status other than 6 before their account's end-of-status
            // signal; only key presence is read later.
            private final HashMap<String, Byte> lastUsedStatuses = new HashMap<String, Byte>();
            // Per account key: false after connecting, true after the status list ends; a missing
            // entry counts as false.
            private final HashMap<String, Boolean> statusEndReceive = new HashMap<String, Boolean>();

            @Override
            public void contactListElementReceived(ContactListElement cle) {
                if (cle != null) {
                    if (ContactList.this.containsKey(cle.getKey())) {
                        updateElement(cle, true);
                    } else {
                        addElement(cle, true);
                    }
                }
            }

            @Override
            public void statusChanged(TransportDescriptor source, String contactKey, byte status, String newPsm,
                    String newDisplayName, boolean isConnectedToBeepSMS) {
                if (!ContactList.this.containsKey(contactKey)) {
                    return;
                }

                ContactListElement cle = ContactList.this.get(contactKey);

                if (status != -1) {
                    cle.setStatus(status, true);
                    String accKey = getAccountKey(source.getTrID(), source.getLogin());
                    boolean isEndReceive = statusEndReceive.get(accKey) != null && statusEndReceive.get(accKey);

                    if (!isEndReceive && status != 6) {
                        if (!lastUsedStatuses.containsKey(contactKey)) {
                            lastUsedStatuses.put(contactKey, status);
                        }
                    }
                    if (status != 6) {
                        cleKeysWithNonOfflineStatuses.add(contactKey);
                    }
                }

                if (newPsm != null) {
                    cle.setPsm(newPsm);
                }

                if (StringUtils.isNotEmpty(newDisplayName)) {
                    cle.setDisplayName(newDisplayName);
                }

                cle.setConnectedToBeep(isConnectedToBeepSMS);

                updateContactList(cle);
            }

            @Override
            public void contactDeleted(char transport, String lgn, String contactNameInLowerCase) {
                // Keys not in the list are ignored; a known contact is removed from DialogManager
                // before it leaves this table.
                String cleKey = ContactListElement.getCLEKey(transport, lgn, contactNameInLowerCase);
                boolean isContainsCL = containsKey(cleKey);
                if (!StringUtils.isEmpty(cleKey) && isContainsCL) {
                    // we have this contact in our CL and we should delete it
                    if (isContainsCL) {
                        // element exist in CL, so we can safely remove it
                        ContactListElement cle = getElement(cleKey);
                        DialogManager.deleteContact(cle);
                        removeElement(cle);
                    }
                } else
                    return;
            }

            @Override
            public void connectionSuccessful(char transport, String lgn, byte status) {
                // Resetting the flag to false makes the statuses that follow count as this
                // connection's initial round.
                statusEndReceive.remove(getAccountKey(transport, lgn));
                statusEndReceive.put(getAccountKey(transport, lgn), false);
            }

            @Override
            public void endStatusListReceived(char transport, String lgn) {
                statusEndReceive.remove(getAccountKey(transport, lgn));
                statusEndReceive.put(getAccountKey(transport, lgn), true);
                boolean sendCL = false;
                Enumeration<String> en = ContactList.this.keys();
                while (en.hasMoreElements()) {
                    ContactListElement cle = ContactList.this.get(en.nextElement());
                    if (cle == null) {
                        continue;
                    }
                    if (cle.getTransport() == transport && cle.getLgn().equals(lgn)
                            && cle.getStatus() != 6) {
                        if (!lastUsedStatuses.containsKey(cle.getKey())) {
                            cle.setStatus((byte) 6, true);
                            sendCL = true;
                        }
                        lastUsedStatuses.remove(cle.getKey());
                    }
                }

                // The first end-of-status ever reconciles with the stored statuses; later ones
                // refresh the UI only if a status changed.
                if (!isReceivedFirstEnd) {
                    updateVisualState();
                    isReceivedFirstEnd = true;
                } else if (sendCL) {
                    updateUI();
                }
            }

            private String getAccountKey(char trId, String lgn) {
                // The transport id char followed by the login, e.g. 'X' and "user1" give "Xuser1".
                StringBuilder result = new StringBuilder();
                result.append(trId);
                result.append(lgn);
                return result.toString();
            }

        });
    }

    public ContactListAdapterData getContactListAdapter() {
        return clad;
    }

    /**
     * For each stored key, an existing contact without a status other than 6 this session is set
     * to 6 and reported as replaced. Otherwise the key leaves the session set and the UI
     * refreshes, once per such key. The collection ContactListStore returns is then cleared.
     */
    public void updateVisualState() {
        for (String entry : ContactListStore.getCleWithNonOfflineStatuses()) {
            ContactListElement cle = ContactList.this.get(entry);
            if (cle != null && !cleKeysWithNonOfflineStatuses.contains(entry)) {
                cle.setStatus((byte) 6, true);
                updateContactList(cle);
            } else {
                cleKeysWithNonOfflineStatuses.remove(entry);
                updateUI();
            }
        }
        ContactListStore.getCleWithNonOfflineStatuses().clear();
    }

    /**
     * Locks this instance so listeners are not added or removed mid-notification.
     */
    public void updateContactList(ContactListElement cle) {
        synchronized (this) {
            for (ContactListListener listener : listeners) {
                listener.elementReplaced(cle);
            }
        }
    }

    /**
     * Add a new listener for ContactListEvents.
     */
    public synchronized void addContactListListener(ContactListListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener
     */
    public synchronized void removeContactListListener(ContactListListener listener) {
        listeners.remove(listener);
    }

    /**
     * Return a ContactListElement from the hashtables.
     */
    public ContactListElement getElement(String cle_key) {
        return this.get(cle_key);
    }

    /**
     * Add an element to the hashtables.
     * 
     * @param majQueue - if true the listeners are notified, if false not.
     */
    public synchronized void addElement(ContactListElement cle, boolean majQueue) {
        // A null element is ignored; put replaces any element already stored under the same key.
        if (cle == null) {
            return;
        }
        this.put(cle.getKey(), cle);
        if (majQueue) {
            for (ContactListListener listener : listeners) {
                listener.elementAdded(cle);
            }
        }
    }

    /**
     * Listeners get elementRemoved even if the key was not present.
     */
    public synchronized void removeElement(ContactListElement cle) {
        if (cle == null) {
            Logger.e("ContactList, try to remove null");
            return;
        }
        this.remove(cle.getKey());
        for (ContactListListener listener : listeners) {
            listener.elementRemoved(cle);
        }
    }

    /**
     * Update an element of the hashtables.
     * 
     * @param majQueue - if true the listeners are notified of the new element, if false not.
     */
    private synchronized void updateElement(ContactListElement cle, boolean majQueue) {
        // elementRemoved(old) is sent whatever majQueue is. The old element goes to cle.cleUpdated
        // before the new one is stored, and addElement then fires elementAdded only when majQueue
        // is true.
        ContactListElement old = getElement(cle.getKey());
        for (ContactListListener listener : listeners) {
            listener.elementRemoved(old);
        }
        cle.cleUpdated(old);
        addElement(cle, majQueue);
    }

    /**
     * Each contact of the account is removed through removeElement, so listeners hear of each
     * removal.
     */
    public void clear(char tr_id, String lgn) {
        Logger.d("Clear CL from tr: " + tr_id + "; lgn: " + lgn);
        synchronized (this) {
            for (Enumeration<String> en = keys(); en.hasMoreElements();) {
                ContactListElement cle = get(en.nextElement());
                if (cle != null && cle.getTransport() == tr_id && cle.getLgn().equals(lgn)) {
                    removeElement(cle);
                }
            }
        }
    }

    /**
     * A new list filtered by transport and login; callers may change it without touching the
     * table.
     */
    public ArrayList<ContactListElement> getContactLists(char tr_id, String lgn) {
        ArrayList<ContactListElement> cle_list = new ArrayList<ContactListElement>();
        synchronized (this) {
            for (Enumeration<String> en = keys(); en.hasMoreElements();) {
                ContactListElement cle = get(en.nextElement());
                if (cle != null && cle.getTransport() == tr_id && cle.getLgn().equals(lgn)) {
                    cle_list.add(cle);
                }
            }
        }
        return cle_list;
    }

    /**
     * Same as the account variant, filtered by transport id alone.
     */
    public ArrayList<ContactListElement> getContactLists(char tr_id) {
        ArrayList<ContactListElement> cle_list = new ArrayList<ContactListElement>();
        synchronized (this) {
            for (Enumeration<String> en = keys(); en.hasMoreElements();) {
                ContactListElement cle = get(en.nextElement());
                if (cle != null && cle.getTransport() == tr_id) {
                    cle_list.add(cle);
                }
            }
        }
        return cle_list;
    }

    @Override
    public void clear() {
        synchronized (this) {
            for (Enumeration<String> en = keys(); en.hasMoreElements();) {
                ContactListElement cle = get(en.nextElement());
                if (cle != null) {
                    removeElement(cle);
                }
            }
        }
    }

    /**
     * Contacts already at status 6 are skipped. This call passes false as setStatus's second
     * argument, and each change is reported through elementReplaced.
     */
    public void sendContactsToOffline(char tr_id, String lgn) {
        synchronized (this) {
            for (Enumeration<ContactListElement> en = elements(); en.hasMoreElements();) {
                ContactListElement cle = en.nextElement();
                if (cle != null && cle.getTransport() == tr_id && cle.getLgn().equals(lgn)
                        && cle.getStatus() != 6) {
                    cle.setStatus((byte) 6, false);
                    updateContactList(cle);
                }
            }
        }
    }

    /**
     * Elements are stored without per-element notification, and one contactListUpdated follows.
     * Each contact's multigroup ids and primary group id are registered with the account's
     * descriptor.
     */
    public void importContacts(char tr_id, String lgn, ArrayList<ContactListElement> cle_list) {
        TransportDescriptor trDescriptor = IMplusApp.getTransport().getDescriptor(tr_id, lgn);
        for (ContactListElement cle : cle_list) {
            if (this.containsKey(cle.getKey())) {
                updateElement(cle, false);
            } else {
                addElement(cle, false);
            }
            // add contacts groups to CL
            if (cle.hasMultigroup()) {
                for (String s : cle.getGroupIDs()) {
                    trDescriptor.addGroup(s);
                }
            }
            trDescriptor.addGroup(cle.getGroupID());
        }
        updateUI();
    }

    public void setVisible(char tr_id, String lgn, boolean visible, boolean to_offline, boolean sync_cl,
            boolean update_ui) {
        Logger.d("Set visible CL tr:" + tr_id + "; lgn:" + lgn + "; visible:" + visible + ", isSetOffline:"
                + to_offline + ", isContactSync:" + sync_cl + ", updateUI: " + update_ui);
        synchronized (this) {
            Enumeration<ContactListElement> en = this.elements();
            for (; en.hasMoreElements();) {
                ContactListElement currentCle = en.nextElement();
                if (currentCle == null) {
                    continue;
                }
                if (currentCle.getTransport() == tr_id && currentCle.getLgn().equals(lgn)) {
                    if (sync_cl) {
                        currentCle.setFromCL(false);
                        currentCle.setVisibleInCL(false);
                    } else {
                        currentCle.setVisibleInCL(visible);
                    }
                    if (to_offline) {
                        currentCle.setStatus((byte) 6, true);
                    }
                }
            }
        }

        if (update_ui) {
            updateUI();
        }
    }

    /**
     * Sets the visibility of all contacts except those of web transports and of the 'B' transport
     */
    public void setAllVisible(boolean visible) {
        Logger.d("Set visible all CL, visible: " + visible);
        // Becomes true once any contact qualifies, even if its visibility does not change, and
        // that triggers the refresh.
        boolean sync_cl;
        synchronized (this) {
            sync_cl = false;
            for (ContactListElement currentCle : values()) {
                if (currentCle == null) {
                    continue;
                }
                if (!TransportManager.isWebTransport(currentCle.getTransport())
                        && currentCle.getTransport() != 'B') {
                    currentCle.setVisibleInCL(visible);
                    sync_cl = true;
                }
            }
        }

        if (sync_cl) {
            updateUI();
        }

    }

    /**
     * Null listeners are skipped; each other listener gets contactListUpdated.
     */
    private synchronized void updateUI() {
        for (ContactListListener listener : listeners) {
            if (listener != null) {
                listener.contactListUpdated();
            }
        }
    }

    public static boolean isReceivedFirstEnd() {
        return isReceivedFirstEnd;
    }

    /**
     * Once set, the next endStatusListReceived skips updateVisualState.
     */
    public static void changeReceivedFirstEnd() {
        isReceivedFirstEnd = true;
    }

}
