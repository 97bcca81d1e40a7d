/*
 * Shows a summary of one web application on one server, chosen by serverId and context. Each
 * doShowPage call clears the panel, puts three empty flow panels into a padded content panel, and
 * starts an asynchronous fetch of the WebApplication through the Tcat service. When the fetch
 * succeeds, the callback stores the result in webapp and fills the overview table, the runtime
 * table and the charts, in that order. The chartsRendered flag is reset on each show and decides
 * whether renderCharts builds the two charts or only reloads their data; refresh reruns the whole
 * show.
 */
package com.garletia.tcat.client.ui.server.webapps;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseLoader;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FieldSetDivider;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.charts.AppAvgResponseChart;
import com.garletia.tcat.client.charts.AppRequestsChart;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.dto.WebApplication;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.charts.Chart;
import org.mule.galaxy.ee.common.charts.ChartContainer;
import org.mule.galaxy.ee.common.charts.ChartUtil;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class WebappSummaryPanel extends AbstractWebappPanel {

    /**
     * The three section panels are replaced by each doShowPage and filled by the render methods
     * once the fetch returns.
     */
    private FlowPanel overviewPanel;
    private FlowPanel runtimePanel;
    /**
     * Last fetched application; null until the first successful fetch, and read by renderOverview
     * and renderRuntimeInformation.
     */
    private WebApplication webapp;
    private FlowPanel chartPanel;
    /**
     * Set once the charts of the current panels are built; doShowPage, which builds new panels,
     * clears it so the new chart panel is filled again.
     */
    private boolean chartsRendered;
    /**
     * Charts built by the first renderCharts call on the current panels; the else branch hands
     * this same list to ChartUtil.refreshCharts.
     */
    private List<Chart> charts;

    /**
     * Passes the arguments to the superclass; nothing is fetched here, that starts in doShowPage.
     */
    public WebappSummaryPanel(WebappContainerPanel container, ServerMenuPanel menuPanel, String serverId, String context) {
        super(container, menuPanel, serverId, context);
    }

    public void doShowPage() {
        // Removing the previous show's widgets keeps repeated calls from stacking a second set of
        // sections.
        removeAll();
        chartsRendered = false;

        overviewPanel = new FlowPanel();
        runtimePanel = new FlowPanel();
        chartPanel = new FlowPanel();
        ContentPanel contentPanel = new PaddedContentPanel();

        // Declared final so the anonymous proxy below can capture it.
        final TcatServiceAsync svc = tcatModule.getTcatService();

        // The proxy's load fetches by this panel's serverId and context; the success handler
        // below, not the loader, stores and renders the result.
        RpcProxy<WebApplication> proxy = new RpcProxy<WebApplication>() {
            protected void load(Object loadConfig, AsyncCallback<WebApplication> callback) {
                svc.getWebApplication(serverId, context, new AbstractCallback<WebApplication>(menuPanel) {
                    public void onCallSuccess(WebApplication w) {
                        // Stored before rendering because renderOverview and
                        // renderRuntimeInformation dereference webapp.
                        webapp = w;
                        renderOverview();
                        renderRuntimeInformation();
                        renderCharts();
                    }
                    // The failure is passed to AbstractCallback.onFailure and no render method
                    // runs, so the three sections stay empty.
                    public void onCallFailure(Throwable caught) {
                        super.onFailure(caught);
                    }
                });
            }
        };
        BeanModelReader reader = new BeanModelReader();
        BaseLoader loader = new BaseLoader(proxy, reader);
        // load returns before the data arrives, so the panels added below are empty at first and
        // are filled later by the callback.
        loader.load();

        // The add order fixes the on-screen order: overview, runtime, then charts.
        contentPanel.add(overviewPanel);
        contentPanel.add(runtimePanel);
        contentPanel.add(chartPanel);
        add(contentPanel);
    }

    /**
     * Builds the collapsible Overview section as label and value cells in a ten-column table;
     * clearing first makes a repeated call replace the section rather than append to it.
     */
    private void renderOverview() {

        overviewPanel.clear();

        FieldSet summaryFieldSet = new FieldSetDivider();
        summaryFieldSet.setHeading("Overview");
        summaryFieldSet.setCollapsible(true);

        // Ten columns hold five label and value pairs: the first five pairs fill row one, and the
        // Description label plus its value spanning nine columns fill row two exactly.
        TableLayout layout = new TableLayout(10);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);

        LayoutContainer c = new LayoutContainer(layout);
        c.add(WidgetHelper.leftColumnLabel("Doc Base:"));
        c.add(WidgetHelper.cellLabel(webapp.getDocBase()));
        
        c.add(WidgetHelper.leftColumnLabel("Servlet Version:"));
        c.add(WidgetHelper.cellLabel(webapp.getServletVersion()));

        c.add(WidgetHelper.leftColumnLabel("Servlet Count:"));
        c.add(WidgetHelper.cellLabel(webapp.getServletCount()));

        c.add(WidgetHelper.leftColumnLabel("Session Timeout:"));
        c.add(WidgetHelper.cellLabel(webapp.getSessionTimeout()));
        
        c.add(WidgetHelper.leftColumnLabel("Clustered:"));
        c.add(WidgetHelper.cellLabel(CommonUIUtil.booleanToCasual(webapp.isDistributable())));

        c.add(WidgetHelper.leftColumnLabel("Description:"));
        // Unlike the other values, the description is passed through noneIfNull and shown in a
        // plain Label rather than a cellLabel.
        c.add(new Label(WidgetHelper.noneIfNull(webapp.getDescription()))
                , WidgetHelper.colspan(9)); // spans the remaining columns of the row

        summaryFieldSet.add(c);

        overviewPanel.add(summaryFieldSet);
    }

    /**
     * Builds the collapsible Runtime Overview section the same way; its ten pairs make twenty
     * cells, which the ten-column table lays out as two full rows of five pairs.
     */
    private void renderRuntimeInformation() {

        runtimePanel.clear();

        FieldSet runtimeFieldSet = new FieldSetDivider();
        runtimeFieldSet.setHeading("Runtime Overview");
        runtimeFieldSet.setCollapsible(true);

        TableLayout layout = new TableLayout(10);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);

        LayoutContainer c = new LayoutContainer(layout);
        c.add(WidgetHelper.leftColumnLabel("Sessions:"));
        c.add(WidgetHelper.cellLabel(webapp.getSessionCount()));
        
        c.add(WidgetHelper.leftColumnLabel("Serializable:"));
        c.add(WidgetHelper.cellLabel(CommonUIUtil.booleanToCasual(webapp.isSerializable())));
        
        c.add(WidgetHelper.leftColumnLabel("Session Attr:"));
        c.add(WidgetHelper.cellLabel(webapp.getSessionAttributeCount()));
        
        c.add(WidgetHelper.leftColumnLabel("Contexts Attr:"));
        c.add(WidgetHelper.cellLabel(webapp.getContextAttributeCount()));

        c.add(WidgetHelper.leftColumnLabel("Requests:"));
        c.add(WidgetHelper.cellLabel(webapp.getRequestCount()));

        c.add(WidgetHelper.leftColumnLabel("Errors:"));
        c.add(WidgetHelper.cellLabel(webapp.getErrorCount()));
        
        // The timing values are shown as WebApplication returns them; no unit conversion happens
        // here.
        c.add(WidgetHelper.leftColumnLabel("Processing Time:"));
        c.add(WidgetHelper.cellLabel(webapp.getProcessingTime()));

        c.add(WidgetHelper.leftColumnLabel("Min Time:"));
        c.add(WidgetHelper.cellLabel(webapp.getMinTime()));

        c.add(WidgetHelper.leftColumnLabel("Max Time:"));
        c.add(WidgetHelper.cellLabel(webapp.getMaxTime()));
        
        c.add(WidgetHelper.leftColumnLabel("Avg Response:"));
        c.add(WidgetHelper.cellLabel(webapp.getAvgTime()));


        runtimeFieldSet.add(c);

        runtimePanel.add(runtimeFieldSet);
    }


   /**
    * Creates the two charts on the first load into the current panels. A later load into the same
    * panels reuses the chart list and only refreshes their data.
    */
   private void renderCharts() {
        if (!chartsRendered) {

            charts = new ArrayList<Chart>();
            charts.add(new AppAvgResponseChart(serverId, context));
            charts.add(new AppRequestsChart(serverId, context));

              // ChartUtil supplies the container, given 2, the same as the number of charts added
              // just above.
              LayoutContainer layoutContainer = ChartUtil.getDefaultContainer(2);
              for (Chart chart : charts) {
                 layoutContainer.add(new ChartContainer(chart));
              }
   
              // Layout is forced once both chart containers are inside, before the container goes
              // into chartPanel.
              layoutContainer.layout(true);
              chartPanel.add(layoutContainer);

        } else {
            // If this page needs to be refreshed, it's easier to force a reload of
            // the chart data and not re-render.
            ChartUtil.refreshCharts(charts);
        }
        // Set in both branches, so any later call without a new doShowPage takes the refresh
        // branch.
        chartsRendered = true;
   }

    /**
     * Runs the whole page again, which re-fetches the webapp and builds the charts anew.
     */
    public void refresh() {
        // Because doShowPage resets chartsRendered, this takes the build branch of renderCharts,
        // not ChartUtil.refreshCharts.
        doShowPage();
    }

    /**
     * Fixed page name; it matches the Overview field-set heading only by sharing the same literal
     * text.
     */
    public String getName() {
        return "Overview";
    }

    /**
     * Adds nothing of its own; only the superclass's buttons apply.
     */
    public void setPageButtons() {
        super.setPageButtons();
    }
}
