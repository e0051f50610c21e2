/*
 * Dialog button handler that dismisses the dialog kept in the given holder, whichever button was
 * pressed and whichever dialog reported the click.
 */
package common.voice.app.dialogs;

import android.content.DialogInterface;

import app.dialog.DialogHolder;

/**
 * OK closes the dialog.
 */
public class DialogOkListener implements DialogInterface.OnClickListener {

    public final DialogHolder holder;

    public DialogOkListener(DialogHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holder.dialog.dismiss();
    }
}
