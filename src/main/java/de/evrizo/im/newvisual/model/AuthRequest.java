/*
 * Holds one pending authorization request (id, login and transport) with a contact key derived
 * from all three. isAllowAndAndShow decides whether the request may be offered to the user.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;

public class AuthRequest {
	private String id;
	private String lgn;
	private String key;
	private char tr;

	public AuthRequest(String id, String lgn, char tr) {
	    this.id = id;
	    this.lgn = lgn;
	    this.tr = tr;
	    this.key = ContactListElement.getCLEKey(tr, id, lgn);
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the lgn
     */
    public String getLgn() {
        return lgn;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the transport
     */
    public char getTr() {
        return tr;
    }

    public Boolean isAllowAndAndShow() {
    	final TransportDescriptor td = IMplusApp.getTransport().getDescriptor(getTr(), getLgn());
		// Allowed for any transport other than 'K'; for 'K', only when the transport descriptor
		// exists and reports at least one group. For example, 'K' with no descriptor gives false.
		final Boolean isAllow = (((td != null) ? td.getGroupsCount() > 0 : false) || getTr() != 'K');

		// Ids with the "myspace:" prefix are never shown.
		final Boolean isShow = !(getId().startsWith("myspace:"));
		// Transports 'G' and 'H' are always rejected, whatever the other checks say.
		return isAllow && isShow && getTr() != 'G' && getTr() != 'H';
    }
}
