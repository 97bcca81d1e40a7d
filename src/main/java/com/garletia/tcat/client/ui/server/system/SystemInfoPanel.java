/*
 * Shows runtime details of one server fetched over RPC. doShowPage clears the panel, adds an empty
 * flow panel at once, and starts a loader whose proxy asks the service for the server's runtime
 * information. When that call succeeds, the result is stored in runtimeInfo, and memory, OS and
 * container field sets are appended to the flow panel in that order. The render methods read
 * runtimeInfo, so they only work after that success callback has stored it. refresh repeats the
 * whole fetch and rebuild.
 */
package com.garletia.tcat.client.ui.server.system;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseLoader;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FieldSetDivider;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.AbstractServerSubPanel;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;

import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.rpc.AbstractCallback;

public class SystemInfoPanel extends AbstractServerSubPanel {
    /**
     * Receives the rendered field sets; it is replaced on every doShowPage, so earlier output goes
     * away with the removed widgets.
     */
    private FlowPanel runtimePanel;
    /**
     * Result of the latest successful fetch; null before the first one arrives.
     */
    private RuntimeInformation runtimeInfo;

    public SystemInfoPanel(SystemContainerPanel container, ServerMenuPanel menuPanel, String serverId) {
        super(container, menuPanel, serverId);
    }

    @Override
    public String getName() {
        return "System Information";
    }
    
    @Override
    public void setPageButtons() {
        super.setPageButtons();
    }
    
    
    @Override
    public void doShowPage() {
        // Removing all children first keeps a refresh from stacking a second copy of the page
        // below the old one.
        removeAll();
        runtimePanel = new FlowPanel();

        final TcatServiceAsync svc = tcatModule.getTcatService();
        
        RpcProxy<RuntimeInformation> proxy = new RpcProxy<RuntimeInformation>() {
 
            @Override
            protected void load(Object loadConfig, AsyncCallback<RuntimeInformation> callback) {
                // The success handler runs later, after doShowPage has returned and added the
                // still-empty runtimePanel, so rendering fills that panel in place.
                svc.getRuntimeInformation(serverId, new AbstractCallback<RuntimeInformation>(menuPanel) {
                    @Override
                    public void onCallSuccess(RuntimeInformation runtimeInformation) {
                        runtimeInfo = runtimeInformation;
                        
                        // This order sets the on-screen order: memory first, then OS, then
                        // container details.
                        renderMemoryInformation();
                        renderOsInformation();
                        renderContainerInformation();
                    }
                });
                
            }
        };
        
        
        BeanModelReader reader = new BeanModelReader(); 
        BaseLoader loader = new BaseLoader(proxy, reader); 
        
        // Triggers the proxy's load method, which issues the RPC above.
        loader.load();
        
        
        // Added before the data arrives, so it shows empty until the callback renders into it.
        add(runtimePanel);
    }

    private void renderOsInformation() {
        FieldSet osFieldset = new FieldSetDivider();
        osFieldset.setHeading("OS Information");
        osFieldset.setCollapsible(true);

        // Eight columns fit the whole section in one row: the JVM label plus three values make
        // four cells, Processors adds two, and Working Directory adds two more.
        TableLayout layout = new TableLayout(8);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);
        LayoutContainer c = new LayoutContainer(layout);

        // JVM line
        c.add(WidgetHelper.leftColumnLabel("JVM:"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getSystemProperty("java.vendor")));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getSystemProperty("java.version")));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getSystemProperty("java.vendor.url")));
        
        c.add(WidgetHelper.leftColumnLabel("Processors:"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getCpuCount()));

        c.add(WidgetHelper.leftColumnLabel("Working Directory:"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getWorkingDir()));

        osFieldset.add(c);
        
        runtimePanel.add(osFieldset);
    }

    private void renderContainerInformation() {
        FieldSet containerFieldset = new FieldSetDivider();
        containerFieldset.setHeading("Container Information");
        containerFieldset.setCollapsible(true);
        
        // Two columns pair each label with its value, giving seven rows for the seven entries
        // below.
        TableLayout layout = new TableLayout(2);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);
        LayoutContainer c = new LayoutContainer(layout);


        c.add(WidgetHelper.leftColumnLabel("Container:"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getServerInfo()));

        c.add(WidgetHelper.leftColumnLabel("Catalina.base"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getEnvironmentVariable("CATALINA_BASE")));

        c.add(WidgetHelper.leftColumnLabel("Catalina.home"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getEnvironmentVariable("CATALINA_HOME")));

        c.add(WidgetHelper.leftColumnLabel("Application Base"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getAppBase()));

        c.add(WidgetHelper.leftColumnLabel("Configuration Base"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getConfigBase()));

        c.add(WidgetHelper.leftColumnLabel("JVM Options"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getEnvironmentVariable("JAVA_OPTS")));
        
        c.add(WidgetHelper.leftColumnLabel("Tomcat User"));
        c.add(WidgetHelper.cellLabel(runtimeInfo.getEnvironmentVariable("TOMCAT_USER")));
        
        containerFieldset.add(c);
        
        runtimePanel.add(containerFieldset);
    }

    @Override
    public void refresh() {
        // Re-runs the whole fetch and rebuild instead of updating the existing widgets.
        doShowPage();
    }

    public void renderMemoryInformation() {
        FieldSet memoryFieldset = new FieldSetDivider();
        memoryFieldset.setHeading("Memory Utilization");
        memoryFieldset.setCollapsible(true);

        // Nine columns hold one row: four label/value pairs make eight cells, and the
        // garbage-collection link is the ninth.
        TableLayout layout = new TableLayout(9);
        layout.setCellVerticalAlign(Style.VerticalAlignment.TOP);
        layout.setCellHorizontalAlign(Style.HorizontalAlignment.LEFT);
        layout.setCellPadding(4);
        layout.setCellSpacing(2);
        LayoutContainer c = new LayoutContainer(layout);

        c.add(WidgetHelper.leftColumnLabel("Current Usage:"));
        
        
        // Used memory as a fraction of the maximum. For example, total 512 MB with 256 MB free and
        // a max of 1024 MB gives 256/1024 = 0.25, which the percent format shows as 25%. The
        // double cast makes the division floating-point, because integer division would turn any
        // fraction below one into 0.
        double memPercent = ((double) runtimeInfo.getTotalMemory() - runtimeInfo.getFreeMemory())
                / runtimeInfo.getMaxMemory();
        
        c.add(WidgetHelper.cellLabel(NumberFormat.getPercentFormat().format(memPercent)));
        
        c.add(WidgetHelper.leftColumnLabel("Free:"));
        c.add(WidgetHelper.cellLabel(CommonUIUtil.byteCountToDisplaySize(runtimeInfo.getFreeMemory())));

        c.add(WidgetHelper.leftColumnLabel("Total:"));
        c.add(WidgetHelper.cellLabel(CommonUIUtil.byteCountToDisplaySize(runtimeInfo.getTotalMemory())));

        c.add(WidgetHelper.leftColumnLabel("Max:"));
        c.add(WidgetHelper.cellLabel(CommonUIUtil.byteCountToDisplaySize(runtimeInfo.getMaxMemory())));

        HtmlContainer htmlWrapper = new HtmlContainer(WidgetHelper.createFauxLink("(advise garbage collection)",
                                                                                  false));


        // Sinking click events lets the container receive browser clicks, so the listener below
        // fires.
        htmlWrapper.sinkEvents(Events.OnClick.getEventCode());
        htmlWrapper.addListener(Events.OnClick, new Listener<BaseEvent>() {

            public void handleEvent(BaseEvent be) {
                // Only asks the server to run garbage collection; the figures shown are not
                // updated here, so a refresh is needed to see any change.
                menuPanel.getTcatModule().getTcatService().adviseGarbageCollection(serverId,
                    new AbstractCallback<Void>(menuPanel) {
                        @Override
                        public void onCallSuccess(Void aVoid) {
                            CommonUIUtil.infoDisplay("Garbage Collection Initiated.");
                        }
                    });
            }
        });

        c.add(htmlWrapper);
        
        memoryFieldset.add(c);
        runtimePanel.add(memoryFieldset);
    }
}
