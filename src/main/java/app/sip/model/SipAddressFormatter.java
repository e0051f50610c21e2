/*
 * Rewrites a SIP or tel address into scheme:user[@host] form. It tries a name-address pattern,
 * then a scheme pattern without a domain, then a bare user@host pattern, and returns the input
 * unchanged when none fits.
 */
package app.sip.model;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Allow formatting a sip address to the proper format.
 *
 */
public final class SipAddressFormatter {
    public static final Pattern ADDRESS_PATTERN = Pattern.compile("^([^@:]+)@([^@]+)$");
    public static final Pattern NAME_ADDRESS_PATTERN =
            Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$");
    public static final Pattern ADDRESS_ONLY_PATTERN =
            Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@>]+)(?:>)?$");

    /**
     * Normalizes an address to the proper form.
     *
     * @param address address to normalize.
     */
    public static String normalizeAddress(String address) {
        StringBuilder sb = new StringBuilder();
        // Null or empty input gives an empty string.
        if (!TextUtils.isEmpty(address)) {
            //is this in a format like '' <user@domain>
            boolean haveDomain = true;
            Matcher m = NAME_ADDRESS_PATTERN.matcher(address);
            // A match here means a domain was present; the display name in group 1 is never
            // copied.
            if (m.matches()) {
                haveDomain = true;
            } else {
                haveDomain = false;
                m = ADDRESS_ONLY_PATTERN.matcher(address);
            }

            // Example: "Name" <sip:100@host> becomes sip:100@host, while <tel:100> only fits the
            // second pattern and becomes tel:100.
            if (m.matches()) {
                sb.append(m.group(2));
                sb.append(":");
                sb.append(m.group(3));
                if (haveDomain) {
                    sb.append("@");
                    sb.append(m.group(4));
                }
            } else {
                m = ADDRESS_PATTERN.matcher(address);
                // A bare "100@host" has no scheme, so sip: is prefixed to give "sip:100@host".
                if (m.matches()) {
                    sb.append("sip:");
                    sb.append(address);
                } else {
                    sb.append(address);
                }
            }
        }

        return sb.toString();
    }
}
