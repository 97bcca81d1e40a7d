/*
 * Monitoring panel that opens the status page through the shared remote HTML loading and adds no
 * show or refresh logic of its own.
 */
package com.garletia.tcat.client.ui.server.monitoring;

public class StatusPanel extends AbstractMonitoringPanel {

    public StatusPanel(String serverId) {
	super(serverId);
    }

    public String getStartupUrl() {
	return "../monitor/status.htm";
    }

    public String getName() {
	return null;
    }

    @Override
    public void doShowPage() {
    }

    @Override
    public void refresh() {
    }

}
