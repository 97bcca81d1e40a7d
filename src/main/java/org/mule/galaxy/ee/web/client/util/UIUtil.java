package org.mule.galaxy.ee.web.client.util;

import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.button.Button;

/**
 * Helpers for message boxes.
 */
public class UIUtil {

    /**
     * Checks the answer of a prompt. Cancel gives false. OK with a blank value gives false and
     * shows the prompt again with errorMessage on its field; OK with a value gives true.
     */
    public static boolean validatePromptInput(MessageBoxEvent be, String errorMessage) {
        Button button = be.getButtonClicked();
        // No button, or any button other than OK, counts as cancel.
        if (button == null || !Dialog.OK.equals(button.getItemId())) {
            return false;
        }
        String value = be.getValue();
        // Whitespace alone counts as blank.
        if (value == null || value.trim().length() == 0) {
            // Cancelling the event stops the usual close; the box is shown again before its field
            // is marked invalid.
            be.setCancelled(true);
            be.getMessageBox().show();
            be.getMessageBox().getTextBox().forceInvalid(errorMessage);
            return false;
        }
        return true;
    }
}
