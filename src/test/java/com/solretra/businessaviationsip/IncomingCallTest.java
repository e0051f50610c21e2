/*
 * Plays three incoming calls against one boarded main screen. The first is declined on the answer
 * widget, the second comes from a saved contact and is answered and then hung up by the far end,
 * and the third is hung up before anyone answers, which must leave a missed-call notification with
 * id 5. That notification's saved intent is then replayed into the main screen to check that it
 * opens the Recent tab. A reused recent row is then checked to drop the contact's photo and its
 * click listener.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.incallui.GlowPadWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

import app.analytics.support.AvatarDrawable;
import app.core.GogoApp;
import start.AppStart;
import start.Contacts;
import start.Flight;
import start.Wait;

/** Job 7: an incoming call rings and is declined or answered; one that is not answered is a missed call. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void incomingCallIsAnsweredAndAnUnansweredOneIsNotifiedAsMissed() throws Exception {
        MainActivity main = Flight.board(200);
        Flight.atgAboveServiceAltitude(17);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // A call declined on the answer widget ends, and is not a missed call.
        FarEnd.incomingCall("sip:15550166@caller.example");
        InCallActivity declined = (InCallActivity) AppStart.launch(InCallActivity.class,
                Wait.next(() -> shadowOf(main.getApplication()).getNextStartedActivity()));
        ((ViewGroup) declined.answerFragment.glowPad).getChildAt(1).performClick();
        Wait.until(declined::isFinishing);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 5 is the missed-call notification read again after the unanswered call, so null here
        // means the declined call was not counted as missed.
        assertEquals(null, shadowOf(notifications).getNotification(5));

        // The contact is added before its number rings so that the ring screen can find the name
        // "Ada Byron".
        Contacts.add(main, "Ada", "Byron", "15550188");
        FarEnd.incomingCall("sip:15550188@caller.example");
        Intent ring = Wait.next(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertTrue(ring.getBooleanExtra("isIncomingCall", false));
        assertEquals("15550188", ring.getStringExtra("phone_number"));
        InCallActivity call = (InCallActivity) AppStart.launch(InCallActivity.class, ring);
        // The ring screen shows who is calling.
        assertTrue(call.callCardFragment.nameView.isShown());
        assertEquals("Ada Byron", call.callCardFragment.nameView.getText().toString());

        GlowPadWrapper glowPad = call.answerFragment.glowPad;
        assertEquals(main.getString(R.string.answer), ((android.widget.Button) ((ViewGroup) glowPad).getChildAt(0)).getText());
        ((ViewGroup) glowPad).getChildAt(0).performClick();
        Wait.until(() -> main.getString(R.string.call_state_connected)
                .equals(call.callCardFragment.callStateView.getText().toString()));

        FarEnd.hangUp();
        Wait.until(call::isFinishing);
        // The ready flag is false once the answered call ends; OutgoingCallTest checks that it is
        // true while a call is up.
        assertFalse(GogoApp.instance.isReady());

        FarEnd.incomingCall("sip:15550177@caller.example");
        // Hanging up straight after the call comes in, with no answer step between, is what makes
        // this call a missed one.
        FarEnd.hangUp();
        Notification missed = Wait.next(() -> shadowOf(notifications).getNotification(5));
        assertEquals(main.getString(R.string.missedCall), shadowOf(missed).getContentTitle());
        // The content text is the "from" string followed directly by the caller's number, which is
        // taken from the user part of the SIP URI.
        assertEquals(main.getString(R.string.from) + "15550177", shadowOf(missed).getContentText());

        // Its tap brings the main screen back on the Recent tab.
        main.onPause();
        main.onNewIntent(shadowOf(missed.contentIntent).getSavedIntent());
        main.onResume();
        // Page 1 of the view pager is the Recent tab.
        assertEquals(1, main.viewPager.getCurrentItem());

        // A row that showed the caller's contact, reused for a number of no contact, shows the default photo.
        ListView recents = main.recentFragment.listView;
        // Three rows, one for each of the three calls above.
        Wait.until(() -> recents.getAdapter().getCount() == 3);
        // Position 1 is the call from the saved contact, since it is the only one of the three
        // numbers that belongs to a contact. A null convert view makes the adapter build a fresh
        // row.
        View row = recents.getAdapter().getView(1, null, recents);
        ImageView photo = (ImageView) row.findViewById(R.id.recent_calls_image);
        // The contact's avatar can arrive later, so the test waits for it before it reuses the
        // row.
        Wait.until(() -> photo.getDrawable() instanceof AvatarDrawable);
        // The same row is passed as the convert view for position 0, whose number has no contact,
        // to check that binding it clears both the avatar and the contact-info click listener left
        // over from position 1.
        recents.getAdapter().getView(0, row, recents);
        assertFalse(photo.getDrawable() instanceof AvatarDrawable);
        assertFalse(row.findViewById(R.id.recent_calls_contact_info).hasOnClickListeners());
    }
}
