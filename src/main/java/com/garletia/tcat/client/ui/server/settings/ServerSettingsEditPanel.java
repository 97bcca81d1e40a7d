/*
 * Settings panel that answers the Showable show and hide calls as a plain flow panel; both calls
 * leave it unchanged, and it holds no widgets of its own.
 */
package com.garletia.tcat.client.ui.server.settings;

import com.google.gwt.user.client.ui.FlowPanel;

import java.util.List;

import org.mule.galaxy.web.client.ui.panel.Showable;

public class ServerSettingsEditPanel extends FlowPanel implements Showable {

    public ServerSettingsEditPanel() {
	
    }
    
    @Override
    public void showPage(List<String> params) {
	
		
	
    }

    @Override
    public void hidePage() {
	
	
    }

}
