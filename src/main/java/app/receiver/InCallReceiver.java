/*
 * On an "inCall" broadcast, starts the in-call activity and passes along the phone number and
 * whether the call is incoming.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solretra.businessaviationsip.InCallActivity;

public class InCallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(action!=null && action.equals("inCall"))
        {
            String phoneNumber = intent.getStringExtra("phone_number");
            // A missing extra reads as false, so the call is treated as not incoming.
            boolean isIncomingCall = intent.getBooleanExtra("isIncomingCall", false);

            Intent activityIntent = new Intent(context, InCallActivity.class);
            activityIntent.putExtra("phone_number", phoneNumber);
            activityIntent.putExtra("isIncomingCall", isIncomingCall);
            // A receiver's context is not an activity, and starting an activity from it without a
            // new task throws.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }
    }
}
