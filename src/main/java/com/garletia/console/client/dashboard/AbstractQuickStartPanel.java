package com.garletia.console.client.dashboard;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.garletia.console.client.DashboardMessages;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Date;

import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.ee.common.ui.ClickableContainer;
import org.mule.galaxy.web.client.ui.ClickableImage;

/**
 * The quick start panel at the top of the dashboard: a row (icon, text) per item a product adds,
 * then the user guide text and, when the product wants it, a check box to keep the panel
 * collapsed. The items are made by initializeItems() when the panel is first rendered.
 */
public abstract class AbstractQuickStartPanel extends LayoutContainer {

    private static final String COLLAPSED_COOKIE = "console.quickstart.collapsed";
    /**
     * 365 * 24 * 60 * 60 * 1000 = 31,536,000,000 ms. That is more than an int can hold
     * (2,147,483,647), so the 365L keeps the product in long arithmetic.
     */
    private static final long YEAR = 365L * 24 * 60 * 60 * 1000;

    protected AbstractDashboardMenuPanel dashboardMenuPanel;

    /** The text of the register-servers item, updated by getDiscoveredCount(). */
    protected Html serverStringValue;

    private final ServerServiceAsync serverService;
    private final ContentPanel panel = new ContentPanel();
    private final LayoutContainer items;

    /**
     * @param messages the product's dashboard texts, which its hooks read.
     */
    public AbstractQuickStartPanel(AbstractDashboardMenuPanel dashboardMenuPanel, ServerServiceAsync serverService,
                                   DashboardMessages messages) {
        this.dashboardMenuPanel = dashboardMenuPanel;
        this.serverService = serverService;
        TableLayout layout = new TableLayout(2);
        layout.setCellPadding(4);
        items = new LayoutContainer(layout);
    }

    @Override
    protected void onRender(Element parent, int index) {
        super.onRender(parent, index);
        panel.setId("QUICKSTART_PANEL_ID");
        panel.setHeading(getQuickStartTitle());
        panel.setCollapsible(true);
        panel.setAutoHeight(true);
        // The panel starts collapsed only when the cookie is exactly "true". With no cookie it
        // starts expanded.
        panel.setExpanded(!"true".equals(Cookies.getCookie(COLLAPSED_COOKIE)));
        panel.add(items);
        add(panel);
        // Items are made at render time, after the panel is in place and the subclass constructor
        // has run, so product hooks can read their own fields.
        initializeItems();
    }

    /**
     * Adds the user guide text and the check box; products add their items first and call this
     * last.
     */
    public void initializeItems() {
        TableData wide = new TableData();
        // Spanning both columns keeps the full-width rows from breaking the icon/text pairing of
        // the two-column table.
        wide.setColspan(2);
        items.add(new Html(genericUserGuidText()), wide);
        if (isAddOptOutCheckbox()) {
            final CheckBox optOut = new CheckBox();
            optOut.setId("QUICKSTART_OPT_OUT_ID");
            optOut.setBoxLabel("Keep the Quick Start collapsed when the dashboard opens");
            optOut.setValue("true".equals(Cookies.getCookie(COLLAPSED_COOKIE)));
            optOut.addListener(Events.Change, new Listener<FieldEvent>() {
                public void handleEvent(FieldEvent event) {
                    if (Boolean.TRUE.equals(optOut.getValue())) {
                        // The cookie lasts one year from the click.
                        Cookies.setCookie(COLLAPSED_COOKIE, "true", new Date(System.currentTimeMillis() + YEAR));
                        // Ticking the box collapses the panel at once. Unticking removes the
                        // cookie but leaves the panel as it is, and only changes how the next
                        // dashboard opens.
                        panel.collapse();
                    } else {
                        Cookies.removeCookie(COLLAPSED_COOKIE);
                    }
                }
            });
            items.add(optOut, wide);
        }
        // Items added before the panel is rendered are laid out when it renders. Only later
        // additions need this explicit layout.
        relayout();
    }

    /**
     * @return the register-servers text, with the count shown as "..." until getDiscoveredCount()
     *         has it.
     */
    protected Html serverStringValue() {
        // "..." stands for the count until the server call answers.
        return new Html(getServerMessage("..."));
    }

    /**
     * Asks for the number of discovered servers not yet registered and shows it in
     * serverStringValue.
     */
    @SuppressWarnings("unchecked")
    protected void getDiscoveredCount() {
        // Only the total length is used, so one row starting at 0 is enough and keeps the reply
        // small.
        serverService.getDiscoveredServers(0, 1, new AsyncCallback<PagingLoadResult<?>>() {
            public void onSuccess(PagingLoadResult<?> result) {
                // The callback writes into serverStringValue, so that field must hold the Html
                // before this method is called.
                serverStringValue.setHtml(getServerMessage(String.valueOf(result.getTotalLength())));
            }

            public void onFailure(Throwable caught) {
                // A failed call shows "?" in the text and does not report an error.
                serverStringValue.setHtml(getServerMessage("?"));
            }
        });
    }

    /**
     * Adds an item: its icon and its text, both leading to the same place.
     */
    protected void addElement(ClickableImage image, ClickableContainer container) {
        // Image then container fills exactly one row of the two-column table. Adding a single
        // widget elsewhere would shift every later pair.
        items.add(image);
        items.add(container);
        relayout();
    }

    private void relayout() {
        if (items.isRendered()) {
            items.layout(true);
        }
    }

    /**
     * @return the html of the user guide item.
     */
    protected abstract String genericUserGuidText();

    protected abstract String getQuickStartTitle();

    /**
     * @return the html of the register-servers item for that count of servers to register.
     */
    protected abstract String getServerMessage(String num);

    /**
     * @return whether to offer the check box that keeps the panel collapsed.
     */
    protected abstract boolean isAddOptOutCheckbox();

    protected abstract Html demoStringValue();

    protected abstract Html extendLicenseStringValue();
}
