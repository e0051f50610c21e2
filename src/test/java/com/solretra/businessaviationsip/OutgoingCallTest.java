package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.incallui.CallCardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.core.GogoApp;
import app.sip.AccountHost;
import start.AppStart;
import start.Flight;
import start.Wait;

/** Jobs 6 and 13: a call from the keypad, its end, and the call log of the Recent tab. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @Test
    public void keypadCallIsPlacedAnsweredEndedAndLogged() throws Exception {
        MainActivity main = Flight.board(200);
        Flight.atgAboveServiceAltitude(17);

        main.keypadFragment.dialpadFragment.digits.setText("555-1234");
        main.keypadFragment.dialpadFragment.dialButton.performClick();
        Intent inCall = Wait.next(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        InCallActivity call = (InCallActivity) AppStart.launch(InCallActivity.class, inCall);

        Wait.until(() -> FarEnd.dialed.size() == 1);
        Wait.until(() -> FarEnd.dialed.size() == 1);
        assertEquals("sip:5551234@" + AccountHost.SBC_ADDRESS, FarEnd.dialed.get(0));
        assertTrue(GogoApp.instance.isReady());

        FarEnd.answer();
        CallCardFragment card = call.callCardFragment;
        Wait.until(() -> main.getString(R.string.call_state_connected).equals(card.callStateView.getText().toString()));

        call.findViewById(R.id.endCallButton).performClick();
        Wait.until(call::isFinishing);
        assertTrue(!GogoApp.instance.isReady());

        main.viewPager.setCurrentItem(1);
        main.recentFragment.onResume();
        assertEquals(1, main.recentFragment.listView.getAdapter().getCount());
        TextView name = main.recentFragment.listView.getAdapter().getView(0, null, main.recentFragment.listView)
                .findViewById(R.id.recent_calls_name);
        assertEquals("5551234", name.getText().toString().replaceAll("[^0-9]", ""));

        MenuItem clear = new RoboMenuItem(R.id.recent_clear_call_log);
        main.onMenuItemClick(clear);
        assertEquals(0, main.recentFragment.listView.getAdapter().getCount());
    }
}
