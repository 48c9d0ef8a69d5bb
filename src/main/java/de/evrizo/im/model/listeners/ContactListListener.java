/*
 * Provides empty callbacks for added, removed and replaced contact list elements and for a
 * whole-list update, so a subclass can override only the events it needs.
 */
package de.evrizo.im.model.listeners;

import de.evrizo.im.model.ContactListElement;

public class ContactListListener {
    public void elementAdded(ContactListElement cle) {

    }

    public void elementRemoved(ContactListElement cle) {

    }

    public void elementReplaced(ContactListElement cle) {

    }

    public void contactListUpdated() {

    }
}
