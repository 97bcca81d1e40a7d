/*
 * Server health info extended with an active session count; getServers is overridden only to
 * return what the parent returns.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.tcat.Server;

import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;

public class TCatServerHealthPortletInfo extends ServerHealthPortletInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Holds zero until setActiveSessions is called.
     */
    private int activeSessions;

    public int getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(int activeSessions) {
        this.activeSessions = activeSessions;
    }

    @Override
    public PagingLoadResult<Server> getServers() {
        return super.getServers();
    }
}
