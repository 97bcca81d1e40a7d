package org.mule.galaxy.web.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * The callback of the RPC calls: a result goes to onCallSuccess, a failure to onCallFailure,
 * which by default shows the error in the error panel. An override of onCallFailure may call
 * onFailure to get that default display.
 */
public abstract class AbstractCallback<T> implements AsyncCallback<T> {

    private final ErrorPanel errorPanel;
    private final boolean replaceMessages;
    private boolean inCallFailure;

    public AbstractCallback(ErrorPanel errorPanel) {
        this(errorPanel, true);
    }

    /**
     * @param replaceMessages whether an error replaces the messages shown (else it is added below
     *            them)
     */
    public AbstractCallback(ErrorPanel errorPanel, boolean replaceMessages) {
        this.errorPanel = errorPanel;
        this.replaceMessages = replaceMessages;
    }

    public void onSuccess(T result) {
        onCallSuccess(result);
    }

    protected abstract void onCallSuccess(T result);

    /**
     * Hands the failure to onCallFailure; when reached from inside onCallFailure, shows the error.
     */
    public void onFailure(Throwable caught) {
        // Reached when an onCallFailure override calls onFailure. The error is shown directly,
        // because calling onCallFailure again would recurse.
        if (inCallFailure) {
            showError(caught);
            return;
        }
        inCallFailure = true;
        try {
            onCallFailure(caught);
        } finally {
            inCallFailure = false;
        }
    }

    public void onCallFailure(Throwable caught) {
        showError(caught);
    }

    private void showError(Throwable caught) {
        // Logged even when there is no error panel to show the error in.
        GWT.log("Call failed", caught);
        if (errorPanel == null) {
            return;
        }
        if (replaceMessages) {
            errorPanel.setMessage(messageOf(caught));
        } else {
            errorPanel.addMessage(messageOf(caught));
        }
    }

    /**
     * The text shown for a failure: its message, or a general one when it has none.
     */
    static String messageOf(Throwable caught) {
        String message = caught == null ? null : caught.getMessage();
        // A null failure or a blank message gets the general text.
        if (message == null || message.trim().length() == 0) {
            return "An error occurred while contacting the server.";
        }
        return message;
    }
}
