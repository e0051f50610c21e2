package app.sip.model;

/** A conversation, as its row in the conversations table holds it. */
public class ContactRecord {
    public String id;
    public String snippet;
    public String recipients;

    public int messageCount;

    /**
     * Time in milliseconds
     */
    public long timeMillis;

    /**
     * The read flag is accepted but never stored.
     */
    public ContactRecord(String id, String snippet, int messageCount,
                         long timeMillis, String recipients, boolean read) {
        this.id = id;
        this.snippet = snippet;
        this.messageCount = messageCount;
        this.timeMillis = timeMillis;
        this.recipients = recipients;
    }

}
