/*
 * Keeps a fixed catalogue of web-based transports and answers lookups over it by transport ID or
 * by URL. Each entry pairs a one-character transport ID with a name from TransportManager, a
 * string resource and a start URL. The constructor fills the list in a fixed order and then,
 * through initCLE, adds a contact list entry for each connected web account not yet listed. Both
 * lookups scan the list in order and return the first match, so list order decides which entry
 * wins if an ID or URL repeats.
 */
package de.evrizo.im.net;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;

import java.util.ArrayList;
import java.util.List;

public class WebTransportManager {

    /**
     * Descriptors in registration order. Only the constructor fills this list, and
     * getConfiguredWebTransports hands it out as is, so any change a caller makes shows up in
     * every later lookup.
     */
    List<WebTransportDescriptor> connfiguredWebTransports = new ArrayList<WebTransportDescriptor>();

    /**
     * Builds sixteen entries before calling initCLE, so the catalogue is complete before any
     * contact list work starts. IMplusApp's instance, transport and contact list must already be
     * usable, because every entry reads a string resource and initCLE reads accounts and the
     * contact list. The name of each entry comes from TransportManager.getTransportName with the
     * same ID character that is passed third, which keeps name and ID in step.
     */
    public WebTransportManager() {
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('F'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_fcb),
                                                                'F',
                                                                "https://m.facebook.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('t'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_teleg),
                                                                't',
                                                                "https://web.telegram.org"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('a'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_wts),
                                                                'a',
                                                                "https://web.whatsapp.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('i'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_inst),
                                                                'i',
                                                                "https://www.instagram.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('K'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_skp),
                                                                'K',
                                                                "https://web.skype.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('l'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_lkd),
                                                                'l',
                                                                "https://www.linkedin.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('z'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_gml),
                                                                'z',
                                                                "https://mail.google.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('r'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_reddit),
                                                                'r',
                                                                "https://www.reddit.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('p'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_pinter),
                                                                'p',
                                                                "https://www.pinterest.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('s'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_slack),
                                                                's',
                                                                "https://slack.com/signin"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('n'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_tinder),
                                                                'n',
                                                                "https://tinder.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('h'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_chatwork),
                                                                'h',
                                                                "https://www.chatwork.com/login.php"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('m'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_snapmap),
                                                                'm',
                                                                "https://map.snapchat.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('e'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_ebay),
                                                                'e',
                                                                "https://www.ebay.com"));
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('4'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_vk),
                                                                '4',
                                                                "https://vk.com"));
        // Last entry. A new web transport is added by appending another descriptor with its own ID
        // character, because getWebTransportUrl returns the first entry whose ID matches and would
        // never reach a later duplicate.
        connfiguredWebTransports.add(new WebTransportDescriptor(TransportManager.getTransportName('w'),
                                                                IMplusApp.getInstance().getString(R.string.web_transport_key_twitter),
                                                                'w',
                                                                "https://twitter.com"));
        // adding connected web service accounts that are not yet in the CL, so they appear in the Web Services section
        initCLE();
    }

    /**
     * Handles each account from getConnectedAccounts(false) whose ID TransportManager reports as a
     * web transport. It builds a contact list element from the transport ID and the login, with
     * the login given for both name arguments, and adds it only when the contact list does not
     * already report containing it. Whether a repeat run adds the account again therefore depends
     * on how contains matches elements.
     */
    private void initCLE() {
        List<TransportDescriptor> trLst = IMplusApp.getTransport().getConnectedAccounts(false);
        for (TransportDescriptor trD : trLst) {
            if (TransportManager.isWebTransport(trD.getTrID())) {
                ContactListElement cle = new ContactListElement(trD.getTrID(), trD.getLogin(), trD.getLogin(), true);
                if (!IMplusApp.getContactList().contains(cle)) {
                    // The screen name, the group and the flags are set only on newly added
                    // elements, so an existing entry for the same account keeps its own name and
                    // group.
                    cle.setName(trD.getScreen());
                    cle.setGroupID("Web Services");
                    cle.setFromCL(true);
                    // The element is marked as from the contact list and given status 1 before
                    // addElement, so it is stored like a saved contact rather than a temporary
                    // one.
                    cle.setStatus((byte) 1, true);
                    IMplusApp.getContactList().addElement(cle, true);
                }
            }
        }
    }

    /**
     * Returns the manager's own list rather than a copy, so adding or removing entries through it
     * changes later lookups.
     */
    public List<WebTransportDescriptor> getConfiguredWebTransports() {
        return connfiguredWebTransports;
    }

    /**
     * Scans the catalogue linearly and returns the URL of the first entry whose ID equals
     * transportID. For example, 'K' matches the fifth entry and returns its URL. An ID with no
     * entry, such as 'M', returns null, so callers must check the result before using it.
     */
    public String getWebTransportUrl(char transportID) {
        for (WebTransportDescriptor wtd : getConfiguredWebTransports()) {
            if (wtd.getTransport() == transportID) {
                return wtd.getUrl();
            }
        }
        return null;
    }

    /**
     * Searches the list of the app-wide manager from IMplusApp.getWebTransport(), not this
     * instance's field. Matching compares the whole string and ignores only letter case, so a URL
     * with an added trailing slash or path matches nothing. A null or unmatched transportUrl
     * yields an empty string, not null, because equalsIgnoreCase(null) is false.
     */
    public String getWebTransportName(String transportUrl) {
        for (WebTransportDescriptor wtd : IMplusApp.getWebTransport().getConfiguredWebTransports()) {
            if (wtd.getUrl().equalsIgnoreCase(transportUrl)) {
                return wtd.getName();
            }
        }
        return "";
    }
}
