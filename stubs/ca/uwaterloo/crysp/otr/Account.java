/*
 * STAND-IN for ca.uwaterloo.crysp.otr.Account of the Java OTR library (CrySP, University of
 * Waterloo), which no registry serves: an account name on a protocol, the key under which a
 * UserState keeps its private keys.
 */
package ca.uwaterloo.crysp.otr;

public class Account {

    private final String accountName;
    private final String protocol;

    public Account(String accountName, String protocol) {
        this.accountName = accountName;
        this.protocol = protocol;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Account)) {
            return false;
        }
        Account other = (Account) o;
        return accountName.equals(other.accountName) && protocol.equals(other.protocol);
    }

    @Override
    public int hashCode() {
        return accountName.hashCode() * 31 + protocol.hashCode();
    }
}
