package app.sip.model;

import java.util.Calendar;

/**
 * The CallEntry class defines the call report.  It contains several pieces of informaiton concerning
 * the call, as well as the SIP dump of the call.
 *
 */
public class CallEntry {
    public final String callId;
    public final String number;
    public final String direction;
    public final String type;
    public final long timeMillis;
    public final String dump;

    /**
     * This constructor stamps the entry with the current wall-clock time at construction; use the
     * other constructor to keep a stored timestamp.
     */
    public CallEntry(String callId, String number, String direction, String type, String sipDump) {
        this.callId = callId;
        this.number = number;
        this.direction = direction;
        this.type = type;
        this.timeMillis = Calendar.getInstance().getTimeInMillis();
        this.dump = sipDump;
    }

    /**
     * Keeps the given timestamp as is, so entries read back from storage retain their original
     * call time.
     */
    public CallEntry(String callId, String number, String direction, String type, String sipDump, long timeMillis) {
        this.callId = callId;
        this.number = number;
        this.direction = direction;
        this.type = type;
        this.timeMillis = timeMillis;
        this.dump = sipDump;
    }

}
