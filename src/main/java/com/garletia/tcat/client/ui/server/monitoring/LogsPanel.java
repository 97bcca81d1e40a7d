/*
 * Monitoring panel that opens the logs index page through the shared remote HTML loading and adds
 * no show or refresh logic of its own.
 */
package com.garletia.tcat.client.ui.server.monitoring;

public class LogsPanel extends AbstractMonitoringPanel {

    public LogsPanel(String serverId) {
	super(serverId);
    }

    public String getStartupUrl() {
	return "../monitor/logs/index.htm";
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
