package app.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An alert dialog in the making, and the dialog once made.
 */
public class DialogHolder {

    public final Context context;
    public final AlertDialog.Builder builder;
    /**
     * Stays null until something assigns it. The constructor only prepares the builder.
     */
    public AlertDialog dialog;

    public DialogHolder(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }
}
