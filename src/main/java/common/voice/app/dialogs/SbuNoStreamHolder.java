package common.voice.app.dialogs;

/**
 * Marks the dialog shown when the broadband stream cannot be controlled by this app.
 */
public class SbuNoStreamHolder {
}
