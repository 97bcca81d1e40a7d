/*
 * Monitoring panel that opens the threads page through the shared remote HTML loading and adds no
 * show or refresh logic of its own.
 */
package com.garletia.tcat.client.ui.server.monitoring;

public class ThreadsPanel extends AbstractMonitoringPanel {

    public ThreadsPanel(String serverId) {
	super(serverId);
    }

    public String getStartupUrl() {
	return "../monitor/threads.htm";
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
