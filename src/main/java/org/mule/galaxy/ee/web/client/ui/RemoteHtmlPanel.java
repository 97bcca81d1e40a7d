package org.mule.galaxy.ee.web.client.ui;

import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.ui.HTML;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a page of the server inside the console: load(url) fetches it with a GET and shows its
 * HTML here. Links in the page load their target here too, except links whose address contains
 * one of the bypass triggers, which the browser follows (e.g. downloads).
 */
public class RemoteHtmlPanel extends LayoutContainer {

    private final HTML content = new HTML();
    private final List<String> bypassTriggers = new ArrayList<String>();
    private String url;
    /**
     * The request under way, or null; a new load cancels it so that a slow earlier page cannot
     * replace a newer one.
     */
    private Request request;

    public RemoteHtmlPanel() {
        add(content);
        content.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                Element link = Element.as(event.getNativeEvent().getEventTarget());
                // The click may land on an element inside the link, so the loop walks up to the
                // enclosing anchor; a click outside any link does nothing.
                while (link != null && !"a".equalsIgnoreCase(link.getTagName())) {
                    link = link.getParentElement();
                }
                if (link == null) {
                    return;
                }
                String href = link.getAttribute("href");
                // These are left to the browser: empty links, in-page anchors, script links,
                // bypassed addresses and links that set any target.
                if (href == null || href.length() == 0 || href.startsWith("#") || href.startsWith("javascript:")
                        || isBypassed(href) || (link.getAttribute("target").length() > 0)) {
                    return;
                }
                // Stops the browser from following the link, because the panel loads it instead.
                event.preventDefault();
                load(resolve(href));
            }
        });
    }

    /**
     * Fetches the page at url and shows it.
     */
    public void load(String url) {
        // Set before sending, so links in later pages resolve against this address even if the
        // load fails.
        this.url = url;
        if (request != null) {
            request.cancel();
        }
        RequestBuilder builder = createRequestBuilder(url);
        try {
            request = builder.sendRequest(null, new RequestCallback() {
                public void onResponseReceived(Request req, Response response) {
                    // Cleared first so that firePageLeaveEvent does not cancel a request that has
                    // already finished.
                    request = null;
                    // Any status other than 200, other 2xx codes included, shows an error in place
                    // of the page.
                    if (response.getStatusCode() == 200) {
                        content.setHTML(response.getText());
                    } else {
                        content.setHTML(error("The page could not be loaded: " + response.getStatusCode() + " "
                                + response.getStatusText()));
                    }
                    // Runs after error pages too, but not after onError or a failed send.
                    onPostLoad();
                }

                public void onError(Request req, Throwable exception) {
                    request = null;
                    content.setHTML(error("The page could not be loaded: " + exception.getMessage()));
                }
            });
        } catch (RequestException e) {
            // Reached when the request cannot be started; any earlier request was already
            // cancelled above.
            content.setHTML(error("The page could not be loaded: " + e.getMessage()));
        }
    }

    /**
     * Tells the panel its page is being left: a load still under way is dropped.
     */
    public void firePageLeaveEvent() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /**
     * The parts of addresses whose links the browser follows itself; add to it to extend it.
     */
    public List<String> getBypassTriggers() {
        return bypassTriggers;
    }

    /**
     * Makes the request for url; subclasses may add headers.
     */
    protected RequestBuilder createRequestBuilder(String url) {
        return new RequestBuilder(RequestBuilder.GET, url);
    }

    /**
     * Called after each page is shown.
     */
    protected void onPostLoad() {
    }

    private boolean isBypassed(String href) {
        for (String trigger : bypassTriggers) {
            // A plain substring test, so a trigger also matches inside a query string.
            if (href.indexOf(trigger) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The address of href as seen from the page shown: absolute addresses stay as they are,
     * relative ones are taken from the page's folder.
     */
    private String resolve(String href) {
        // Absolute addresses, root-relative paths and any href seen before a first load pass
        // through unchanged.
        if (href.indexOf("://") != -1 || href.startsWith("/") || url == null) {
            return href;
        }
        String base = url;
        int query = base.indexOf('?');
        if (query != -1) {
            base = base.substring(0, query);
        }
        if (href.startsWith("?")) {
            // A query-only href keeps the page's path: "a/p.html?x=1" with "?y=2" gives
            // "a/p.html?y=2".
            return base + href;
        }
        // "a/p.html" with "q.html" gives "a/q.html"; when url has no slash, the href is used as it
        // is.
        return base.substring(0, base.lastIndexOf('/') + 1) + href;
    }

    private static String error(String message) {
        // The message is encoded because it carries status text or exception messages.
        return "<div class=\"error-panel\">" + Format.htmlEncode(message) + "</div>";
    }
}
