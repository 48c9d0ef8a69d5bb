/*
 * Keeps a contact's favorite flag in step across the contact object, the persisted contact store
 * and the on-screen contact list. It also builds the label naming the account a contact belongs
 * to. One shared instance is reached through getInstance, which creates it lazily under a class
 * lock.
 */
package de.evrizo.im.util.managers;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;

public class ContactListManager {

    private static volatile ContactListManager instance;

    public ContactListManager() {
        instance = this;
    }

    /**
     * Double-checked locking: the constructor itself assigns the volatile instance field, so the
     * result of new is not stored here.
     */
    public static ContactListManager getInstance() {
        if (instance == null) {
            synchronized (ContactListManager.class) {
                if (instance == null) {
                    new ContactListManager();
                }
            }
        }
        return instance;
    }

    /**
     * The element's own flag changes only when addtoList is true. The store and the visible list
     * are updated either way, and each is skipped when it is absent.
     */
    public void updateFavorite(ContactListElement contact, boolean isfav, boolean addtoList) {
        Logger.d("Add contact " + contact + " to favorites list " + isfav);
        if (addtoList) {
            contact.setIsFavorite(isfav);
        }
        ContactListStore cls = ContactListStore.getInstance();
        if (cls != null) {
            cls.updateContactIsFavorite(contact, isfav);
        }
        if (IMplusApp.getContactList() != null) {
            IMplusApp.getContactList().updateContactList(contact);
        }
    }

    public String getAccountDisplayName(ContactListElement contact) {
        StringBuilder ret = new StringBuilder();
        if (contact != null) {
            TransportDescriptor ssd = IMplusApp.getTransport().getDescriptor(contact.getTransport(), contact.getLgn());
            String trname = TransportManager.getTransportName(contact.getTransport());
            // A descriptor whose transport is not 'B' gives "descriptor name (transport name)". A
            // 'B' descriptor or a missing one gives just the transport name.
            if (ssd != null && ssd.getTrID() != 'B') {
                ret.append(ssd.getTransportDescriptorName());
                ret.append(" (");
                ret.append(trname);
                ret.append(")");
            } else {
                ret.append(trname);
            }
        } else {
            // A null contact yields the localized "undefined" text instead of throwing.
            ret.append(IMplusApp.getInstance().getString(R.string.undefined_gr_l));
        }
        return ret.toString();

    }
}
