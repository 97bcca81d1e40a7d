package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.Serializable;

/**
 * What the server health portlet shows: the servers of its groups with their health.
 */
public class ServerHealthPortletInfo<S extends AbstractServer> implements Serializable {
    /**
     * A paging result, so it holds one page of servers and the total count; S is the product's
     * server type.
     */
    private PagingLoadResult<S> servers;

    public ServerHealthPortletInfo() {
    }

    public PagingLoadResult<S> getServers() {
        return servers;
    }

    public void setServers(PagingLoadResult<S> servers) {
        this.servers = servers;
    }
}
