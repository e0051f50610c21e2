/*
 * Holds one mailbox entry and pulls the digits of its number out of a SIP URI.
 */
package app.sip.model;

public class MailboxInfo {
    public final static String[] NO_VOICEMAIL_TEXT = { "You have no voicemail" };

    public String displayName;
    public String uri;
    public String body;
    public int type;
    public long timeMillis;

    public String conversationId;

    public MailboxInfo(String displayName, String uri, String body, long timeMillis, int type) {
        this.displayName = displayName;
        this.uri = uri;
        this.body = body;
        this.timeMillis = timeMillis;
        this.type = type;
    }

    public String getNumber() {
        return extractNumber(uri);
    }

    public final String extractNumber(String uri) {
        // For "sip:+1 555-0100@host" this strips the scheme, keeps "+1 555-0100" before the @, and
        // returns "15550100"; a null uri throws NullPointerException.
        String numberString = uri.replace("sip:", "");
        String[] elements = numberString.split("@");
        return elements[0].replaceAll("[^0-9]", "");
    }
}
