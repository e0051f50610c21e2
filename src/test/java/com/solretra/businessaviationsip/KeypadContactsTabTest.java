/*
 * Seeds three contacts before boarding, then drives the keypad's smart dial, the Contacts tab, a
 * recreated main screen and the microphone permission prompt. Smart dial results are read from the
 * keypad's "smartdial" child fragment, whose contacts list fills in after the digits change, so
 * each check waits on it. One activity controller is used for the stop and start, the recreate and
 * the resumes. After the recreate the later checks go through the rebuilt activity. The onScreen
 * helper turns views into screen rectangles for the overlap checks.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.fragments.DialpadFragment;
import com.solretra.businessaviationsip.tabs.KeypadFragment;
import com.solretra.gogosiplibrary.classes.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.ui.fragments.SmartDialFragment;
import start.AppStart;
import start.Contacts;
import start.Flight;
import start.Wait;

/** Jobs 15 and 14: smart dial on the keypad finds a contact by its digits; the Contacts tab lists and searches. */
@RunWith(RobolectricTestRunner.class)
public class KeypadContactsTabTest {

    @Test
    public void smartDialFillsTheNumberAndTheContactsTabFilters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.prepare(app);
        // 5550188 and 5550199 both start with 55501, and only 5550188 starts with 555018, which
        // gives the counts of 2 and then 1 below.
        Contacts.add(app, "Dana", "Ruiz", "5550188");
        Contacts.add(app, "Eli", "Stone", "5550199");
        // A contact with an empty first and last name, used by the Contacts tab row check.
        Contacts.add(app, "", "", "4440177");
        MainActivity main = Flight.board(200);

        main.keypadFragment.dialpadFragment.digits.setText("55501");
        SmartDialFragment smartDial = (SmartDialFragment) main.keypadFragment.getChildFragmentManager().findFragmentByTag("smartdial");
        // The null check is needed because the result list may not be set until the first search
        // has run.
        Wait.until(() -> smartDial.contacts != null && smartDial.contacts.size() == 2);
        main.keypadFragment.dialpadFragment.digits.setText("555018");
        Wait.until(() -> smartDial.contacts.size() == 1);
        Contact dana = smartDial.contacts.get(0);
        assertEquals("Dana Ruiz", dana.name);
        // Leaving the app and coming back shows the same result.
        ActivityController<? extends Activity> mainScreen = AppStart.CONTROLLERS.get(main);
        mainScreen.pause().stop();
        mainScreen.start().resume();
        // Wait.idle lets the work queued by the resume finish before the count is read.
        Wait.idle();
        assertEquals(1, smartDial.contacts.size());
        // The result shows where the hidden key grid was, under neither the digits row nor the Call button.
        DialpadFragment dialpad = main.keypadFragment.dialpadFragment;
        // Wait.next retries until the list has laid out its first row.
        View row = Wait.next(() -> smartDial.listView.getChildAt(0));
        assertTrue(row.isShown());
        // The parent of the digits field stands for the whole digits row in this overlap check.
        assertFalse(Rect.intersects(onScreen(row), onScreen((View) dialpad.digits.getParent())));
        assertFalse(Rect.intersects(onScreen(row), onScreen(dialpad.dialButton)));
        assertNull(dialpad.getView().getBackground());
        // Clicking row 0 puts that contact's full number, 5550188, into the digits field in place
        // of the typed prefix 555018.
        smartDial.listView.performItemClick(row, 0, 0);
        assertEquals("5550188", main.keypadFragment.dialpadFragment.digits.getText().toString());

        // Child 3 of the tabs header is the Contacts tab, as the pager index of 3 confirms.
        main.tabsHeader.getChildAt(3).performClick();
        assertEquals(3, main.viewPager.getCurrentItem());
        ListView contacts = main.contactsFragment.contactListView;
        // Three rows, one for each seeded contact, including the one with no name.
        Wait.until(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 3);
        // The contact saved without a name has a row too.
        for (int i = 0; i < 3; i++) {
            assertNotNull(contacts.getAdapter().getView(i, null, contacts));
        }
        // The toolbar's search box filters the list as the user types.
        assertTrue(main.menu.performIdentifierAction(R.id.contacts_menu_search, 0));
        EditText search = (EditText) main.menu.findItem(R.id.contacts_menu_search).getActionView()
                .findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // "eli" matches only Eli Stone; the empty query below brings back all three contacts.
        search.setText("eli");
        Wait.until(() -> contacts.getAdapter().getCount() == 1);
        search.setText("");
        Wait.until(() -> contacts.getAdapter().getCount() == 3);

        // Turned, the keypad that the screen restores still finds contacts by the digits typed.
        mainScreen.recreate();
        MainActivity turned = (MainActivity) mainScreen.get();
        KeypadFragment keypad = (KeypadFragment) turned.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof KeypadFragment).findFirst().get();
        ((DialpadFragment) keypad.getChildFragmentManager().findFragmentByTag("dialpad")).digits.setText("555019");
        SmartDialFragment restored = (SmartDialFragment) keypad.getChildFragmentManager().findFragmentByTag("smartdial");
        Wait.until(() -> restored.contacts != null && restored.contacts.size() == 1);

        // The user denies the microphone: asked once, not again at each return to the app.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        mainScreen.pause().resume();
        ShadowActivity.PermissionsRequest asked = shadowOf(turned).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        mainScreen.pause().resume();
        // The same request object after another pause and resume shows that the second resume made
        // no new request.
        assertSame(asked, shadowOf(turned).getLastRequestedPermission());
    }

    /**
     * Builds the view's rectangle in screen coordinates from its on-screen origin plus its width
     * and height. For example, an origin of (0, 400) with a size of 720 by 96 gives (0, 400, 720,
     * 496).
     */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
