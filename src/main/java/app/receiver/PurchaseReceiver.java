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
            // The receiver's context need not be an activity.
            purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(purchaseIntent);
        }
    }
}
