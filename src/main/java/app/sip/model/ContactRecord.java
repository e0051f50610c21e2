package app.sip.model;

public class ContactRecord {
    public String number;
    public String label;
    public String type;

    public int duration;

    /**
     * Time in milliseconds
     */
    public long timeMillis;

    /**
     * The isCall flag is accepted but never stored, so both call and non-call records end up with
     * the same fields.
     */
    public ContactRecord(String number, String label, int duration,
                         long timeMillis, String type, boolean isCall) {
        this.number = number;
        this.label = label;
        this.duration = duration;
        this.timeMillis = timeMillis;
        this.type = type;
    }

}
