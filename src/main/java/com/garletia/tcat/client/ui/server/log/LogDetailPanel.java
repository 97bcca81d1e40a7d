/*
 * Shows one server log file and keeps adding its new content by polling. The constructor builds a
 * toolbar (clear, tailing on/off, download), a title label with the long file name and a text
 * area, then starts a repeating timer and fetches once at once. Each poll sends lastKnownLength to
 * followLog; the reply supplies the next length and the new lines, which are appended as DOM text
 * nodes before scrolling to the end. The timer runs until cancelTimer or toggleTailing stops it,
 * so the owner must call cancelTimer when the panel is dropped.
 */
package com.garletia.tcat.client.ui.server.log;

import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Text;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.dto.FollowedFile;
import com.garletia.tcat.dto.LogDestination;

import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class LogDetailPanel extends LayoutContainer {
    private final TcatModule tcatModule;

    private String serverId;

    private ServerMenuPanel menuPanel;

    // Exposes the protected input element so text nodes can be appended directly.
    private final class LogTextArea extends TextArea {
        public El getInputEl() {
            return super.getInputEl();
        }
    }

    /**
     * Poll period in milliseconds for scheduleRepeating, so 3000 polls every three seconds.
     */
    private int refreshInterval = 3000;
    /**
     * Starts at 0 and is replaced by the length in each successful reply; it is sent back as the
     * position for the next followLog call.
     */
    private long lastKnownLength;
    /**
     * Starts true because the constructor schedules the timer; it tracks whether the timer is
     * running.
     */
    private boolean tailing = true;
    private LogTextArea area;
    private Timer updateTimer = new Timer() {
        public void run() {
            update();
        }
    };
    private ToolbarButton tailButton;
    private final LogDestination logDestination;
    private ToolbarButton clearButton;
    private ToolbarButton downloadButton;

    public LogDetailPanel(final ServerMenuPanel menuPanel, final String serverId,
            final LogDestination logDestination) {
        this.logDestination = logDestination;
        this.tcatModule = menuPanel.getTcatModule();
        this.serverId = serverId;
        this.menuPanel = menuPanel;

        ContentPanel contentPanel = new PaddedContentPanel() {
            @Override
            protected void onWindowResize(int width, int height) {
                // Height is the window height minus 300, never below 100: a 350 px window gives
                // 50, so 100 is used.
                int newHeight = Window.getClientHeight() - 300;
                area.setHeight(newHeight > 100 ? newHeight : 100);
            }
        };
        contentPanel.setMonitorWindowResize(true);

        SelectionListener<ToolbarButtonEvent> listener = new SelectionListener<ToolbarButtonEvent>() {
            @Override
            public void componentSelected(ToolbarButtonEvent ce) {
                ToolbarButton btn = (ToolbarButton) ce.getComponent();
                if (btn == tailButton) {
                    toggleTailing();
                } else if (btn == clearButton) {
                    clear();
                } else if (btn == downloadButton) {
                    // Navigates the browser to a path relative to the module base; the short file
                    // name is query-encoded.
                    Window.Location.assign(GWT.getModuleBaseURL()
                            + "../monitor/logs/download/getfile.htm?name="
                            + URL.encodeQueryString(logDestination.getShortFileName())
                            + "&serverId="
                            + serverId);
                }
            }
        };
        tailButton = new ToolbarButton("Stop Tailing", listener);
        clearButton = new ToolbarButton("Clear Buffer", listener);
        downloadButton = new ToolbarButton("Download", listener);

        ToolbarButtonBar toolbar = new ToolbarButtonBar();

        // The fill item takes the free space, pushing the three buttons to the right end.
        toolbar.add(new FillToolItem());
        toolbar.add(clearButton);
        toolbar.add(tailButton);
        toolbar.add(downloadButton);

        contentPanel.add(toolbar);

        Label fileLabel = new Label(logDestination.getLongFileName());
        fileLabel.setStyleName("title");
        contentPanel.setTopComponent(fileLabel);

        area = new LogTextArea();
        area.setName("logData");
        int height = Window.getClientHeight() - 300;
        area.setHeight(height > 100 ? height : 100);
        area.setWidth("100%");
        // Opacity is forced to full in three forms, one each for IE filters, the standard property
        // and older Mozilla.
        area.setStyleAttribute("color", "black");
        area.setStyleAttribute("filter", "alpha(opacity=100)");
        area.setStyleAttribute("opacity", "1");
        area.setStyleAttribute("-moz-opacity", "1");

        area.addInputStyleName("file-contents");
        contentPanel.add(area);

        add(contentPanel);

        // The first timer tick comes only after a full interval, so update() is also called here
        // to show content at once.
        updateTimer.scheduleRepeating(refreshInterval);
        update();
    }

    protected void clear() {
        // Clears only what is shown; lastKnownLength is kept, so later polls go on from the
        // current end of the file and the cleared text is not fetched again. The text nodes are
        // removed: setting the value would keep the text nodes appended later from showing.
        area.getInputEl().removeChildren();
    }

    protected void toggleTailing() {
        tailing = !tailing;
        if (tailing) {
            tailButton.setText("Stop Tailing");
            // Restarting sends the saved length on the next tick, so lines written while stopped
            // are asked for then.
            updateTimer.scheduleRepeating(refreshInterval);
        } else {
            tailButton.setText("Start Tailing");
            updateTimer.cancel();
        }
    }

    private void update() {
        TcatServiceAsync svc = tcatModule.getTcatService();

        // Async call; the panel changes only in the success callback, and failures go to
        // AbstractCallback with menuPanel.
        svc.followLog(serverId, logDestination.getShortFileName(),
                lastKnownLength, new AbstractCallback<FollowedFile>(menuPanel) {
                    @Override
                    protected void onCallSuccess(FollowedFile result) {
                        // Stored before appending so the next timer tick asks from the new
                        // position.
                        lastKnownLength = result.getLastKnownLength();
                        GWT.log("Last known length: " + lastKnownLength);
                        update(result);
                    }
                });
    }

    protected void update(FollowedFile result) {
        // The first line of every reply is appended with no separator, directly after the text
        // already shown; each later line gets "\n", or "\r\n" on IE since "\r" is put in front.
        // Lines "a","b" give nodes "a" and "\nb".
        boolean first = true;
        for (String line : result.getLines()) {
            if (first)
                first = false;
            else {
                line = "\n" + line;
                if (GXT.isIE) {
                    line = "\r" + line;
                }
            }

            // Text node content is not parsed as markup, and appending keeps the existing text
            // unchanged.
            Text textNode = Document.get().createTextNode(line);
            area.getInputEl().dom.appendChild(textNode);
        }
        // Runs after every reply, even one with no lines.
        scrollToBottom(area.getInputEl().dom);
    }

    /**
     * Setting scrollTop to scrollHeight moves the view to the last line.
     */
    public native void scrollToBottom(Element element)
    /*-{
       element.scrollTop = element.scrollHeight;
    }-*/;

    /**
     * Stops polling but leaves tailing and the button text as they were.
     */
    public void cancelTimer() {
        updateTimer.cancel();
    }
}
