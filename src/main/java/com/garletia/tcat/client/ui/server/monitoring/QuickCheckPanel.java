/*
 * Monitoring panel that opens the quick check page through the shared remote HTML loading and adds
 * no show or refresh logic of its own.
 */
package com.garletia.tcat.client.ui.server.monitoring;

public class QuickCheckPanel extends AbstractMonitoringPanel {

    public QuickCheckPanel(String serverId) {
	super(serverId);
    }

    public String getStartupUrl() {
	return "../monitor/adm/quickcheck.htm";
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
