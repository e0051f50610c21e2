package app.core;

import android.app.Application;

import app.data.CallDataStore;
import app.data.ConversationStore;
import app.sip.CallHandle;

/**
 * Application class that keeps a static reference to itself.
 */
public class GogoApp extends Application {

   /**
    * Set in onCreate, so it is null until the Application has been created.
    */
   public static GogoApp instance;
   /**
    * Held only by apps signed like this one: receivers of the app's own broadcasts register with it.
    */
   public static final String BROADCAST_PERMISSION = "com.gogo.netjetsconnects.permission.APP_BROADCAST";
   public CallHandle activeCall;

    /**
     * True while a call is active.
     */
    public boolean isReady() {
        return activeCall != null && activeCall.isReady();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The stores reach their content providers through the application.
        ConversationStore.getInstance().context = this;
        CallDataStore.getInstance().context = this;
    }
}
