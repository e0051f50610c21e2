package app.sip.model;

public class MailboxInfo {
    public final static String[] NO_VOICEMAIL_TEXT = { "You have no voicemail" };

    public String displayName;
    public String uri;
    public String label;
    public int duration;
    public long timeMillis;

    public String extra;

    public MailboxInfo(String displayName, String uri, String label, long timeMillis, int duration) {
        this.displayName = displayName;
        this.uri = uri;
        this.label = label;
        this.timeMillis = timeMillis;
        this.duration = duration;
    }

    public String getNumber() {
        return extractNumber(uri);
    }

    /**
     * Drops a "sip:" prefix and anything from the first "@" on, then keeps only digits, e.g.
     * "sip:+1 (555) 010@host" gives "1555010". A null uri throws.
     */
    public final String extractNumber(String uri) {
        String numberString = uri.replace("sip:", "");
        String[] elements = numberString.split("@");
        return elements[0].replaceAll("[^0-9]", "");
    }
}
