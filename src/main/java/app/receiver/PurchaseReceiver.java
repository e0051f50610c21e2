package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solretra.businessaviationsip.PurchaseActivity;

/**
 * Starts the PurchaseActivity when a purchase broadcast arrives
 */
public class PurchaseReceiver extends BroadcastReceiver
{

    /**
     * Unlike the other receivers, a broadcast without an action throws here.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals("com.solretra.texttalk.purchaseBroadcast"))
        {
            Intent purchaseIntent = new Intent(context, PurchaseActivity.class);
            // No NEW_TASK flag, so starting from a non-activity context may fail.
            context.startActivity(purchaseIntent);
        }
    }
}
