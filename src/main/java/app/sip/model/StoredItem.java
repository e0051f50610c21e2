package app.sip.model;

import java.io.Serializable;

/**
 * Serializable with no explicit serialVersionUID, so changing the fields can make previously
 * serialized instances unreadable.
 */
public class StoredItem implements Serializable {
    public String recipients;
    public int messageCount;
    public long date;
    /** The same values as the contacts' code reads them: the number, its phone type and data row id. */
    public String number;
    public int type, contactId;

    public StoredItem(String recipients, int messageCount, long date) {
        this.recipients = recipients;
        this.messageCount = messageCount;
        this.date = date;
        number = recipients;
        type = contactId = messageCount;
    }
}
