package app.dialog;

import com.gogo.netjetsconnects.R;

/**
 * The aircraft's service is unavailable but its PBX is there: offers to call through the PBX.
 */
public class PbxDialogFragment extends PbxModeDialogFragment {

    @Override
    public int titleId() {
        return R.string.pbx_dialog_title;
    }

    @Override
    public int messageId() {
        return R.string.pbx_dialog_message;
    }

    /**
     * Yes turns PBX mode on, so getServerAddress then returns the stored pbxAddress.
     */
    @Override
    public boolean pbxMode() {
        return true;
    }
}
