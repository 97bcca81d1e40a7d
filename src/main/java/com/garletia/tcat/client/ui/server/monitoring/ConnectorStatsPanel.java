/*
 * Monitoring panel that opens the connector statistics page through the shared remote HTML loading
 * and adds no show or refresh logic of its own.
 */
package com.garletia.tcat.client.ui.server.monitoring;

public class ConnectorStatsPanel extends AbstractMonitoringPanel {

    public ConnectorStatsPanel( String serverId) {
	super(serverId);
    }

    public String getStartupUrl() {
	return "../monitor/connectors.htm";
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
