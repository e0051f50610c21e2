package common.voice.app.dialogs;

import android.content.DialogInterface;

import com.solretra.gogosiplibrary.service.SipService;

/**
 * "End call" when the broadband stream cannot be controlled: the call attempt ends, and the
 * callEnded broadcast closes the in-call screen.
 */
public class EndCallListener implements DialogInterface.OnClickListener {

    public final SbuNoStreamHolder holder;
    public final SipService sipService;

    public EndCallListener(SbuNoStreamHolder holder, SipService sipService) {
        this.holder = holder;
        this.sipService = sipService;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The last number is cleared before the callEnded broadcast goes out.
        sipService.lastNumber = null;
        sipService.endCallBroadcast();
    }
}
