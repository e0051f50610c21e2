/*
 * Static helpers for phone numbers and contacts: type labels from string resources, numeric
 * checks, stripping to dialable or digit-only text, and locale formatting. They also turn contact
 * lists into display names, comma-separated numbers or a Base64 string of their Java
 * serialization. Alias methods such as toDialable, normalizeNumber and isPhoneNumber only forward
 * to these. formatContactNames calls formatPhoneNumber for contacts whose name is just their leg
 * recipient.
 */
package app.analytics.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class NumberFormatter {
    public static String getPhoneTypeLabel(int type, Context context) {
        Resources resources = context.getResources();

        // Types outside the seven listed, including custom types, get the "other" label.
        switch (type) {

            case Phone.TYPE_HOME:
                return resources.getString(R.string.phone_type_home);

            case Phone.TYPE_MOBILE:
                return resources.getString(R.string.phone_type_mobile);
            case Phone.TYPE_WORK:
                return resources.getString(R.string.phone_type_work);

            case Phone.TYPE_FAX_WORK:
                return resources.getString(R.string.phone_type_work_fax);

            case Phone.TYPE_FAX_HOME:
                return resources.getString(R.string.phone_type_home_fax);

            case Phone.TYPE_PAGER:
                return resources.getString(R.string.phone_type_pager);
            case Phone.TYPE_MAIN:
                return resources.getString(R.string.phone_type_main);
            default:
                return resources.getString(R.string.phone_type_other);
        }
    }
    public static boolean isNumeric(String strNum) {
        try {
            // Any text Double.parseDouble accepts counts, such as "1e5" or "NaN", while "555-1234"
            // returns false; null throws NullPointerException, which is not caught.
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static String stripNonDialable(String inString) {

        String strippedString = null;

        if (inString != null) {
            // Keeps digits, commas and plus signs, so "+1 (555) 123-4567,,9" becomes
            // "+15551234567,,9"; null returns null.
            strippedString = inString.replaceAll("[^0-9,+]", "");
        }

        return strippedString;
    }

    public static String stripNonDigits(String inString) {

        String strippedString = null;

        if (inString != null) {
            // "+1 (555) 123-4567" becomes "15551234567"; null returns null.
            strippedString = inString.replaceAll("[^0-9]", "");
        }

        return strippedString;
    }

    public static String serializeContacts(ArrayList<Contact> contacts) {

        String serializedString = null;

        try {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream =
                    new ObjectOutputStream(byteArrayOutputStream);
            // The list and every Contact in it must be serializable; otherwise the exception is
            // printed and null is returned.
            objectOutputStream.writeObject(contacts);
            objectOutputStream.flush();

            byte[] byteArray = byteArrayOutputStream.toByteArray();
            objectOutputStream.close();
            byteArrayOutputStream.close();

            // Base64.DEFAULT inserts line breaks into long output.
            serializedString = Base64.encodeToString(byteArray, Base64.DEFAULT);

        }
        catch (Exception e) {

            e.printStackTrace();
        }

        return serializedString;
    }

    /**
     * Joins names with ", " and skips null contacts. With more than one contact, each name is cut
     * to its first whitespace-separated word, so "Ann Lee" and "Bob Roe" give "Ann, Bob", while a
     * single "Ann Lee" stays whole. An empty list returns an empty string.
     */
    public static String formatContactNames(ArrayList<Contact> contacts) {

        String contactNames = "";

        int arrayListSize = contacts.size();

        if (contacts.size() != 0) {

            for (int i = 0; i < arrayListSize; ++i) {

                Contact contact = contacts.get(i);

                if (contact != null) {

                    String contactName = contact.name;
                    String contactRecipient = null;

                    if (contact.legs != null) {
                        // Only the first leg's recipients are compared with the name.
                        contactRecipient = contact.legs.get(0).recipients;
                    }

                    // handle case where there is no real name we can use for an outgoing conference
                    // and we needed to use the leg recipient as a placeholder
                    if (contactRecipient != null && contactName.equals(contactRecipient)) {

                        contactName = formatPhoneNumber(contactRecipient);

                        contactNames = contactNames + contactName;
                    } else {

                        // top out at the first name if more than one contact
                        if (arrayListSize > 1) {

                            String[] splitName = contactName.split("\\s");
                            contactName = splitName[0];
                        }

                        contactNames = contactNames + contactName;
                    }

                    if (i < arrayListSize - 1) {

                        // don't add trailing comma if last item
                        String trailingComma = ", ";
                        contactNames = contactNames + trailingComma;
                    }
                }
            }
        }

        return contactNames;
    }

    public static String getNumberTypeLabel(int type, Context context) {
        return getPhoneTypeLabel(type, context);
    }

    public static boolean isPhoneNumber(String text) {
        return isNumeric(text);
    }

    public static String toDialable(String number) {
        return stripNonDialable(number);
    }

    public static String toDialableNumber(String number) {
        return stripNonDialable(number);
    }

    public static String normalizeNumber(String number) {
        return stripNonDigits(number);
    }

    public static String formatNumber(String number) {
        return formatPhoneNumber(number);
    }

    /** Each contact's first number, joined with ",". */
    public static String toCommaSeparatedNumbers(ArrayList<Contact> contacts) {
        StringBuilder numbers = new StringBuilder();
        for (Contact contact : contacts) {
            if (numbers.length() > 0) {
                numbers.append(",");
            }
            // Each contact must have at least one phone number; two contacts give "5551,5552" with
            // no spaces.
            numbers.append(contact.phoneNumbers.get(0).number);
        }
        return numbers.toString();
    }

    @SuppressLint("NewApi")
    public static String formatPhoneNumber(String phoneNumber) {

        String formattedPhoneNumber;

        // From API 21 the number is formatted for the default locale's country code; older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());

        } else {

            formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
        }

        return formattedPhoneNumber;
    }


}
