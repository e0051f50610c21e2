/*
 * Shows the glow-pad control used to answer an incoming call and manages the ringtone, music
 * playback and vibration that alert the user. The owning activity receives the pad's answer
 * events, so it has to implement the pad's answer listener. The pad can be shown and armed or
 * hidden, switched between target sets with or without an SMS reply, and torn down with the view,
 * which also stops the alerts.
 */
package app.incall;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.incallui.GlowPadWrapper;

public class AnswerFragment extends Fragment {

    public static final String TAG = AnswerFragment.class.getSimpleName();
    public GlowPadWrapper glowPad;
    public MediaPlayer mediaPlayer;
    public Ringtone ringtone;
    /**
     * Music-stream volume restored when playback stops; it is 5 unless changed.
     */
    public int volume = 5;
    public Vibrator vibrator;
    public AudioManager audioManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        glowPad = (GlowPadWrapper) inflater.inflate(R.layout.answer_fragment, container, false);
        // The cast throws ClassCastException when the hosting activity does not implement
        // GlowPadWrapper.AnswerListener.
        glowPad.setAnswerListener((GlowPadWrapper.AnswerListener)getActivity());
        return glowPad;
    }


    @Override
    public void onDestroyView() {

        if(glowPad != null) {

            glowPad.deactivate();
            glowPad = null;
        }

        // Alerts stop together with the view, so leaving the screen silences ringing and
        // vibration.
        stopAlerts();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Covers detaching while the pad is still set; after onDestroyView it is already null and
        // this step is skipped.
        if(glowPad != null) {

            glowPad.deactivate();
            glowPad = null;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    public void setGlowPadActive(boolean active) {

        if(getView() != null) {
            getView().setVisibility(active ? View.VISIBLE : View.GONE);
        }

        // glowPad must already exist, that is between onCreateView and onDestroyView, or this
        // dereference throws.
        if(active) {

            glowPad.glowEnabled = true;
            GlowPadWrapper.glowShown = true;
            glowPad.activate();
        }
        else {

            glowPad.deactivate();
        }
    }


    /**
     * Call type 1 uses the targets that include replying by SMS.
     */
    public void updateTargets(int callType) {

        int targetResourceId;
        int targetDescriptionsResourceId;
        int directionDescriptionsResourceId;

        switch(callType) {

            default:
                targetResourceId =
                        R.array.incoming_call_widget_audio_without_sms_targets;
                targetDescriptionsResourceId =
                        R.array.incoming_call_widget_audio_without_sms_target_descriptions;
                directionDescriptionsResourceId =
                        R.array.incoming_call_widget_audio_without_sms_direction_descriptions;
                break;

            case 1:
                targetResourceId = R.array.incoming_call_widget_audio_with_sms_targets;
                targetDescriptionsResourceId =
                        R.array.incoming_call_widget_audio_with_sms_target_descriptions;
                directionDescriptionsResourceId =
                        R.array.incoming_call_widget_audio_with_sms_direction_descriptions;
                break;
        }

        // Resources reload and the pad resets only when the target set actually changes, so
        // repeated calls with the same type leave the pad untouched.
        if(targetResourceId != glowPad.getTargetResourceId()) {

            glowPad.setTargetResources(targetResourceId);
            glowPad.setTargetDescriptionsResourceId(targetDescriptionsResourceId);
            glowPad.setDirectionDescriptionsResourceId(directionDescriptionsResourceId);

            glowPad.setHandleDrawable(R.drawable.ic_incall_audio_handle);

            glowPad.reset(false);

        }
    }

    public void stopAlerts() {

        if (ringtone != null) {

            ringtone.stop();
            ringtone = null;
        }

        if (mediaPlayer != null) {

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            // audioManager must be set whenever mediaPlayer is, because restoring the volume uses
            // it.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }

        if (vibrator != null) {

            // The vibrator reference is kept after cancel; the next startVibration fetches it
            // again.
            vibrator.cancel();
        }
    }

    /**
     * The pattern repeats from index 0, giving a 500 ms buzz and a 500 ms pause in a loop until
     * stopAlerts cancels it.
     */
    public final void startVibration() {

        // Get instance of Vibrator from current Context
        vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Start without a delay
        // Each element then alternates between vibrate, sleep, vibrate, sleep...
        long[] pattern = {0, 500, 500, 500, 500};

        // Vibrate indefinitely
        vibrator.vibrate(pattern, 0);
    }

    @Override
    public Context getContext() {

        // Returns null while the fragment is not attached to an activity.
        return getActivity();
    }
}
