/*
 * Checks the static number helpers of NumberFormatter and the request codes that PermissionUtils
 * attaches to permission requests. It runs under Robolectric so that an Activity can be built and
 * its requested permissions read through its shadow. The first test passes fixed strings and two
 * contacts through recognition, dialing, normalising and joining. The second asks for several
 * permission sets and reads the last request code each time.
 */
package app.analytics.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.solretra.gogosiplibrary.classes.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The number rules of the screens and the request codes that the screens' permission results expect. */
@RunWith(RobolectricTestRunner.class)
public class FormatAndPermissionRulesTest {

    @Test
    public void numbersAreRecognisedDialedAndJoined() {
        assertTrue(NumberFormatter.isPhoneNumber("5550142"));
        assertFalse(NumberFormatter.isPhoneNumber("Anna"));
        // Spaces, brackets and dashes are dropped, while the plus and the comma pause stay in the
        // dialable form.
        assertEquals("+15551234567,89", NumberFormatter.toDialable("+1 (555) 123-4567,89"));
        // Normalising also removes the plus, leaving only digits.
        assertEquals("15551234567", NumberFormatter.normalizeNumber("+1 (555) 123-4567"));
        Contact anna = new Contact("Anna", 1);
        anna.addPhoneNumber("5550100", 2, 10);
        anna.addPhoneNumber("5550101", 3, 11);
        Contact ben = new Contact("Ben", 2);
        ben.addNumber("5550111", 2, 12);
        // Only the first number of each contact is joined: Anna's second number 5550101 is absent
        // from the expected string.
        assertEquals("5550100,5550111", NumberFormatter.toCommaSeparatedNumbers(new ArrayList<>(Arrays.asList(anna, ben))));
    }

    @Test
    public void eachRequestCarriesTheCodeItsScreenHandles() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertFalse(PermissionUtils.requestPermissions(activity, new String[] {Manifest.permission.READ_PHONE_STATE}));
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        PermissionUtils.checkPermissions(activity, new String[] {Manifest.permission.CAMERA});
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        PermissionUtils.requestPermissions(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionUtils.hasPermission(activity, Manifest.permission.RECORD_AUDIO));
        assertTrue(PermissionUtils.requestPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO}));
    }
}
