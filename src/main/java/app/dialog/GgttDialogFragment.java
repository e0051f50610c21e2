package app.dialog;

import com.gogo.netjetsconnects.R;

/**
 * The full service is back while the phone calls through the PBX: offers to switch back.
 */
public class GgttDialogFragment extends PbxModeDialogFragment {

    @Override
    public int titleId() {
        return R.string.ggtt_dialog_title;
    }

    @Override
    public int messageId() {
        return R.string.ggtt_dialog_message;
    }

    /**
     * Yes turns PBX mode off, so getServerAddress returns the SBC again.
     */
    @Override
    public boolean pbxMode() {
        return false;
    }
}
