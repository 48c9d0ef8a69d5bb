/*
 * Models one account entry for the account list: its label, login, transport char, icon,
 * connection state, and enabled and autoconnect flags, keyed by transport plus login. Rows built
 * from account data get type 0, while the no-argument constructor gives a disabled type-1 row with
 * an empty key. Equality and hashing rest on the key alone, and the natural order uses the label.
 * getComparator builds a multi-key comparator that applies its sort parameters in the order given
 * and returns the first non-zero result.
 */
package de.evrizo.im.newvisual.model;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * Holds information about single account.
 */

public class AccountRow implements Comparable<AccountRow> {

    /** Account screen name (Label) , this is what user sees */
    private String text = "";

    /** Account login */
    private String login = "";
    /** Keys account row by login + transport */
    private String key = "";

    /** Unique transport id */
    private char tr;

    /** Icon id of transport */
    private int statusIcon;

    /** Connection state */
    private int state;

    /** Disabled flag */
    private boolean disabled;

    /**
     * Only read and written through setAutoconnect and isAutoconnect; no constructor sets it, so
     * it starts false.
     */
    private boolean autoConnectFlag;

    /**
     * 0 for rows made from account data and 1 for the no-argument row; ACCOUNT_TYPE sorting
     * subtracts these, so type 0 rows come first.
     */
    private int type;

    /**
     * Leaves text, login and key as empty strings, so every row made this way has the key "" and
     * all of them are equal to each other.
     */
    public AccountRow() {
        disabled = true;
        type = 1;
    }

    public AccountRow(String text, String login, char tr, int state, boolean disabled, int statusIcon) {
        this.text = text;
        this.login = login;
        this.tr = tr;
        this.statusIcon = statusIcon;
        // The key is fixed here and has no setter, so equality and hash stay stable while the row
        // sits in a hash-based collection.
        key = createKey(tr, login);
        setState(state);
        this.disabled = disabled;
        type = 0;
    }

    /**
     * Just creates AccountRow with key.
     * text - "" , state - 0, icon - 0, disable - false.
     *
     * @param login
     * @param tr
     */
    public AccountRow(String login, char tr) {
        this("", login, tr, 0, false, 0);
    }

    /**
     * Joins transport and login with a dash: transport 'Q' and login "bob" give "Q-bob".
     */
    public static String createKey(char tr, String login) {
        return tr + "-" + login;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }


    /**
     * @return the login
     */
    public String getLogin() {
        return login;
    }


    /**
     * @return account key
     */
    public String getKey() {
        return key;
    }


    /**
     * @return unique transport id
     */
    public char getTr() {
        return tr;
    }


    /**
     * @return the statusIcon
     */
    public int getStatusIcon() {
        return statusIcon;
    }

    /**
     * @param statusIcon the statusIcon to set
     */
    public void setStatusIcon(int statusIcon) {
        this.statusIcon = statusIcon;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state) {
        this.state = state;
    }


    /**
     * @return the state
     */
    public int getState() {
        return state;
    }


    /**
     * @return the disable
     */
    public boolean isDisable() {
        return disabled;
    }

    /**
     * @param disable the disable to set
     */
    public void setDisabled(boolean disable) {
        this.disabled = disable;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses only the key, matching equals, so rows with the same transport and login land in
        // the same hash bucket.
        return key.hashCode() * 31;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null) return false;
        if (that instanceof de.evrizo.im.newvisual.model.AccountRow) {
            return getKey().equals(((AccountRow)that).getKey());
        } else {
            // A non-row argument is cast to String and compared with the key, so a row equals the
            // plain key string it was built from.
            return this.getKey().equals((String)that);
        }
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(AccountRow o) {
        // Compares labels case-sensitively, unlike the comparator's NAME options, which lowercase
        // first.
        return getText().compareTo(o.getText());
    }


    //Comparator part
    public enum SortParameter {
        ACCOUNT_TYPE, STATUS_ASCENDING, STATUS_DESCENDING, NAME_ASCENDING, NAME_DESCENDING;
    }

    public static Comparator<AccountRow> getComparator(SortParameter... parameters) {
        return new AccountRowComparator(parameters);
    }

    /**
     * Default ordering puts type 0 before type 1, then enabled before disabled, then labels A to Z
     * ignoring case.
     */
    public static Comparator<? super AccountRow> getComparator() {
            return AccountRow.getComparator(
                    SortParameter.ACCOUNT_TYPE,
                    SortParameter.STATUS_ASCENDING,
                    SortParameter.NAME_ASCENDING
                    );
    }

    private static class AccountRowComparator implements Comparator<AccountRow> {
        private SortParameter[] parameters;

        private AccountRowComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(AccountRow lhs, AccountRow rhs) {
            // A null on either side counts as equal rather than being ordered.
            if (lhs == null || rhs == null) return 0;

            int result = 0;
            int lcurrentStatus, rcurrentStatus;
            for (SortParameter value : parameters) {
                switch (value) {
                case ACCOUNT_TYPE:
                	result = lhs.getType() - rhs.getType();
                    break;
                case STATUS_ASCENDING:
                    // Disabled maps to 1 and enabled to 0, so ascending places enabled rows first.
                    lcurrentStatus = lhs.isDisable() ? 1 : 0;
                    rcurrentStatus = rhs.isDisable() ? 1 : 0;
                    result = lcurrentStatus - rcurrentStatus;
                    break;
                case STATUS_DESCENDING:
                    lcurrentStatus = lhs.isDisable() ? 1 : 0;
                    rcurrentStatus = rhs.isDisable() ? 1 : 0;
                    result = rcurrentStatus - lcurrentStatus;
                    break;
                case NAME_ASCENDING:
                    result = getTextSafe(lhs).compareTo(getTextSafe(rhs));
                    break;
                case NAME_DESCENDING:
                    result = getTextSafe(rhs).compareTo(getTextSafe(lhs));
                    break;
                }
                // Later parameters only break ties left by earlier ones.
                if (result != 0) return result;
            }

            return 0;
        }

        private String getTextSafe(AccountRow row) {
            // Null or empty labels become "", which sorts before any non-empty label; other labels
            // are lowercased so case does not affect order.
            return StringUtils.isEmpty(row.getText()) ? "" : row.getText().toLowerCase();
        }
    }

    public void setAutoconnect(boolean enabled) {
        this.autoConnectFlag = enabled;
    }

    public boolean isAutoconnect() {
        return autoConnectFlag;
    }

    public int getType() {
        return type;
    }
}
