/*
 * Represents one contact line in the contact list view: nickname, status message, group, status,
 * transport icon, favorite flag and an invite mark. Identity is the contact key alone, used by
 * both equals and hashCode. getComparator builds a comparator from an ordered list of sort
 * parameters, checking each in turn until one separates the two rows. The blocked options look up
 * each row's key in the application contact list, and extKey is a lowercased group-plus-nick
 * string computed once at construction.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.base.IMplusApp;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ContactRow implements Comparable<ContactRow> {
    /**
     * None of these fields has a setter, so the derived extKey cannot fall out of step with group
     * and nick after construction.
     */
    private String nick, psm, group, key;
    private String extKey;
    private boolean isInvite;
    private int status;
    private int transportIcon;
    private boolean isFavorite;

    public ContactRow(String nick, String psm, String group, String key, int status, int transportIcon, boolean isFavorite) {
        this.nick = nick;
        this.psm = psm;
        this.group = group;
        this.key = key;
        this.status = status;
        this.transportIcon = transportIcon;
        this.isFavorite = isFavorite;
        updateExtKey();
    }
    
    private void updateExtKey() {
        // Group "Work" and nick "Ann" give "workann"; because the group comes first, comparing
        // these strings groups contacts before nick.
        this.extKey = (group + nick).toLowerCase();
    }

    public String toString() {
        return "[key = " + key + "\n group = " + group + "\n nick = " + nick + "\n]";
    }

    /**
     * @return key - contact key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return nick - nickname of the contact, usually their display name
     */
    public String getNick() {
        return nick;
    }

    /**
     * @return psm - personal status message
     */
    public String getPsm() {
        return psm;
    }

    /**
     * @return group - group that the contact belongs to
     */
    public String getGroup() {
        return group;
    }

    /**
     * @return transport icon id
     */
    public int getTransportIcon() {
        return transportIcon;
    }


    /**
     * @return status of the contact
     */
    public int getStatus() {
        return status;
    }

    /**
     * Allows to mark contact as invitation
     * @param isInvite
     */
    public void setInvite(boolean isInvite) {
        this.isInvite = isInvite;
    }

    public boolean isInvite() {
        return isInvite;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(29, 43).
            append(key).
            toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // Checks for the exact class, so a subclass instance never equals a ContactRow even with
        // the same key.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        ContactRow contactRow = (ContactRow) obj;

        // rows are equal when their keys are equal
        if (!getKey().equals(contactRow.getKey())) {
            return false;
        }

        return true;
    }


    // Sortable part - used in sorting lists of contacts
    @Override
    public int compareTo(ContactRow contactRow) {
        // Compares raw nicks case-sensitively, whereas the comparator's NAME options lowercase the
        // nick.
        return getNick().compareTo(contactRow.getNick());
    }

    /**
     * Default order puts rows whose status is not 6 first, then nicknames A to Z ignoring case.
     */
    public static Comparator<? super ContactRow> getComparator() {
            return ContactRow.getComparator(
                    SortParameter.STATUS_ASCENDING,
                    SortParameter.NAME_ASCENDING
                    );
    }

    public static Comparator<ContactRow> getComparator(SortParameter... parameters) {
        return new ContactRowComparator(parameters);
    }

    private static class ContactRowComparator implements Comparator<ContactRow> {
        private SortParameter[] parameters;

        private ContactRowComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(ContactRow lhs, ContactRow rhs) {
            int lcurrentStatus, rcurrentStatus;
            // Each parameter returns as soon as it finds a difference; if every parameter ties,
            // the rows compare as 0.
            for (SortParameter value : parameters) {
                switch (value) {
                    case STATUS_ASCENDING: {
                        // contacts with status 6 are sorted apart from the others
                        lcurrentStatus = (lhs.getStatus() == 6) ? 1 : 0;
                        rcurrentStatus = (rhs.getStatus() == 6) ? 1 : 0;
                        // No break targets this label; the block only scopes result.
                        int_compare : {
                            // Status 6 maps to 1, so ascending puts status 6 rows after the rest
                            // and descending puts them first.
                            int result = lcurrentStatus - rcurrentStatus;
                            if (result != 0) {
                                return result;
                            }
                        }
                        break;
                    }
                    case STATUS_DESCENDING: {
                        lcurrentStatus = (lhs.getStatus() == 6) ? 1 : 0;
                        rcurrentStatus = (rhs.getStatus() == 6) ? 1 : 0;
                        int_compare : {
                            int result = rcurrentStatus - lcurrentStatus;
                            if (result != 0) {
                                return result;
                            }
                        }
                        break;
                    }
                    case GROUP_ASCENDING: {
                        String_compare : {
                            // Group names compare case-sensitively, so "work" and "Work" form
                            // separate runs.
                            int result = lhs.getGroup().compareTo(rhs.getGroup());
                            if (result != 0) {
                                return result;
                            }
                        }
                        break;
                    }
                    case GROUP_DESCENDING: {
                        String_compare : {
                            int result = rhs.getGroup().compareTo(lhs.getGroup());
                            if (result != 0) {
                                return result;
                            }
                        }
                        break;
                    }
                    case NAME_ASCENDING: {
                        String_compare : {
                            int result = getTextSafe(lhs).compareTo(getTextSafe(rhs));
                            if (result != 0) {
                                return result;
                            }
                        }
                        break;
                    }
                    case NAME_DESCENDING: {
                        String_compare : {
                            int result = getTextSafe(rhs).compareTo(getTextSafe(lhs));
                            if (result != 0) {
                                return result;
                            }
                        }
                        break;
                    }
                    case BLOCKED_ASCENDING: {
                            // Looks up the contact by key in the application contact list on every
                            // comparison; getIsBlocked() equal to 1 counts as blocked, so
                            // ascending places blocked rows last.
                            lcurrentStatus = (IMplusApp.getContactList().get(lhs.getKey()).getIsBlocked() == 1) ? 1 : 0;
                            rcurrentStatus = (IMplusApp.getContactList().get(rhs.getKey()).getIsBlocked() == 1) ? 1 : 0;
                            int_compare : {
                                int result = lcurrentStatus - rcurrentStatus;
                                if (result != 0) {
                                    return result;
                                }
                            }
                                                    
                            break;
                    }
                    case BLOCKED_DESCENDING: {
                            lcurrentStatus = (IMplusApp.getContactList().get(lhs.getKey()).getIsBlocked() == 1) ? 1 : 0;
                            rcurrentStatus = (IMplusApp.getContactList().get(rhs.getKey()).getIsBlocked() == 1) ? 1 : 0;
                            int_compare : {
                                int result = rcurrentStatus - lcurrentStatus;
                                if (result != 0) {
                                    return result;
                                }
                            }
                            break;
                    }
                }

            }
            return 0;
        }
    }

    private static String getTextSafe(ContactRow contactRow) {
    	// Null or empty nicks become "" and sort first; other nicks are lowercased.
    	return StringUtils.isEmpty(contactRow.getNick()) ? "" : contactRow.getNick().toLowerCase();
    }

    public enum SortParameter {
        STATUS_ASCENDING, STATUS_DESCENDING, NAME_ASCENDING, NAME_DESCENDING, GROUP_ASCENDING, GROUP_DESCENDING, BLOCKED_ASCENDING, BLOCKED_DESCENDING;
    }

    public String getExtKey() {
        // Returns the value built in the constructor; it is not recomputed.
        return extKey;
    }
    
    public boolean getIsfavorite() {
        return isFavorite;
    }
}
