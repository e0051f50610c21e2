/*
 * Drives one outgoing call and checks that each in-call control reaches the SIP side: the boost
 * slider changes the account host's volume and, once the far end answers, its receive level; mute
 * sets the host's flag and the system microphone mute; the audio button turns on the speakerphone;
 * and key pad presses arrive at the far end as DTMF. The steps must run in this order, because the
 * boost is set before the answer and the DTMF check compares the whole digit string sent so far.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.gogo.netjetsconnects.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;

import app.sip.AccountHost;
import start.AppStart;
import start.Flight;
import start.Wait;

/** Job 8: mute, speaker, the key pad's DTMF digits and the volume boost of a call. */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {

    @Test
    public void controlsReachTheCall() throws Exception {
        MainActivity main = Flight.board(200);
        Flight.atgAboveServiceAltitude(17);
        Intent dial = new Intent("inCall").putExtra("phone_number", "5551234").putExtra("isIncomingCall", false);
        main.sendBroadcast(dial);
        // The call screen is started by hand from the activity intent that the broadcast made the
        // app queue, so nothing runs until Wait.next finds that intent.
        InCallActivity call = (InCallActivity) AppStart.launch(InCallActivity.class,
                Wait.next(() -> shadowOf(main.getApplication()).getNextStartedActivity()));
        AccountHost host = call.sipService.sipStack;
        // A volume boost set while the call rings reaches the call's audio when the far end answers.
        SeekBar boost = (SeekBar) call.findViewById(R.id.volume_boost_seek_bar);
        boost.setProgress(100);
        Wait.until(() -> host.getVolume() == 16f);
        FarEnd.answer();
        Wait.until(() -> FarEnd.receiveLevel() == 16f);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);

        call.findViewById(R.id.muteButton).performClick();
        Wait.until(() -> host.muted);
        assertTrue(audio.isMicrophoneMute());

        call.findViewById(R.id.audioButton).performClick();
        Wait.until(audio::isSpeakerphoneOn);

        call.findViewById(R.id.dialpadButton).performClick();
        call.dialpadFragment.getView().findViewById(R.id.key_5).performClick();
        call.dialpadFragment.getView().findViewById(R.id.key_pound).performClick();
        Wait.until(() -> FarEnd.dtmf.toString().equals("5#"));

        // Dropping the slider to zero brings the receive level back to 1. Progress 0 therefore
        // gives a level of 1, and progress 100 gives 16.
        boost.setProgress(0);
        Wait.until(() -> FarEnd.receiveLevel() == 1f);
    }
}
