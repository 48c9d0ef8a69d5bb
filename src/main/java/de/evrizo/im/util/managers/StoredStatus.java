/*
 * A saved status message with its database row id, where -1 means not yet stored. Equality and
 * hash use only the text and the status byte, so two copies of one status match whatever their
 * ids.
 */
package de.evrizo.im.util.managers;

public class StoredStatus {
    private long id = -1;
    private byte status = -1;
    private String text = null;

    public StoredStatus(long id, byte status, String text) {
        this.id = id;
        this.status = status;
        this.text = text;
    }

    public StoredStatus(byte status, String text) {
        this(-1, status, text);
    }

    public byte getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof StoredStatus) {
            StoredStatus st = (StoredStatus) o;
            return st.getText().equals(this.getText()) && st.getStatus() == this.getStatus();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by combining the text hash with the status byte, e.g. null text with
        // status 1 gives 31 * 0 + 1 = 1.
        int result = text == null ? 0 : text.hashCode();
        return 31 * result + status;
    }
}
