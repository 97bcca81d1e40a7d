package org.mule.galaxy.web.client.ui.util;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import org.mule.galaxy.web.client.ui.panel.ErrorPanel;

/**
 * Passes a result on to the delegate, then schedules the background refresh timer, so the next
 * refresh comes 10 seconds after this answer. A failure goes to the delegate, whose handling
 * reports it, and stops the refreshing.
 */
public class StartBackgroundRefreshCallback<T> implements AsyncCallback<T> {

    /**
     * In milliseconds: 10000 ms is 10 seconds.
     */
    private static final int REFRESH_DELAY = 10000;

    private final Timer timer;
    private final AsyncCallback<T> delegate;

    public StartBackgroundRefreshCallback(ErrorPanel errorPanel, Timer timer, AsyncCallback<T> delegate) {
        this.timer = timer;
        this.delegate = delegate;
    }

    public void onFailure(Throwable caught) {
        // Cancelled before the delegate runs, so no refresh is pending after a failure even if the
        // delegate throws.
        timer.cancel();
        delegate.onFailure(caught);
    }

    public void onSuccess(T result) {
        delegate.onSuccess(result);
        // Scheduled only after the delegate returns; if its onSuccess throws, no next refresh is
        // scheduled.
        timer.schedule(REFRESH_DELAY);
    }
}
