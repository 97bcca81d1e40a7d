package org.mule.galaxy.web.client.ui.dialog;

import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.widget.MessageBox;

/**
 * The message boxes of GXT (alert, confirm, wait, ...) plus a yes/no/cancel question.
 */
public class ExtendedMessageBox extends MessageBox {

    /**
     * Asks a question answered by "yes", "no" or "cancel" (the item ids of the buttons).
     */
    public static MessageBox confirmCancel(String title, String msg, Listener<MessageBoxEvent> callback) {
        MessageBox box = new MessageBox();
        // A null or empty title becomes "Confirm".
        box.setTitle(title == null || title.length() == 0 ? "Confirm" : title);
        box.setMessage(msg);
        box.addCallback(callback);
        box.setIcon(MessageBox.QUESTION);
        box.setButtons(MessageBox.YESNOCANCEL);
        box.show();
        // Returned so the caller can close the box without an answer.
        return box;
    }
}
