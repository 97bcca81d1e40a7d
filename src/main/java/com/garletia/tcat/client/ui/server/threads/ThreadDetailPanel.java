/*
 * A modal popup that shows the stack trace of one thread on one server. The constructor requests
 * the stack from the service, and only the success callback builds the window and shows it. Each
 * frame of the stack becomes one line of text in a content panel, and a Close button hides the
 * window.
 */
package com.garletia.tcat.client.ui.server.threads;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;

import java.util.List;

import org.mule.galaxy.ee.common.dto.ThreadStackElement;
import org.mule.galaxy.ee.common.dto.ThreadStackResult;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Popup to show the current thread details
 *
 */
public class ThreadDetailPanel extends Window {

	public ThreadDetailPanel(ServerMenuPanel menuPanel, final String serverId, final String threadId) {

		// The window stays hidden and empty until this asynchronous call returns, so createPanel
		// runs at most once for each instance.
		menuPanel.getTcatModule().getTcatService().getThreadStackResult(serverId, threadId,new AbstractCallback<ThreadStackResult>(menuPanel){
			@Override
			public void onCallSuccess(ThreadStackResult stack) {
				createPanel(stack);
				show();
			}
		});
	}

	private void createPanel(ThreadStackResult stack) {

		setSize(600, 400);
		setPlain(true);
		setModal(true);
		setBlinkModal(true);
		setScrollMode(Style.Scroll.AUTO);
		setHeading("Stack Trace");
		setLayout(new FitLayout());

		// Close only hides the window; it is not rebuilt or fetched again.
		Button btn = new Button("Close",new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				hide();
			}
		});
		ContentPanel contentPanel = new ContentPanel();
		contentPanel.setHeaderVisible(false);
		
		List<ThreadStackElement> tse = stack.getThreadStack();
		int count = 0;
		for (ThreadStackElement t : tse) {
			String execPoint = t.getDisplayExecutionPoint();
			Text display = new Text(execPoint);
			if (count>0) { // shift output and add location info
				display = new Text(" at " + execPoint + " (" + t.getFileName() + ":" + t.getLineNumber() + ")");
				display.setStyleAttribute("padding-left","10px");
			}
			contentPanel.add(display);
			count++;
		}
		
		add(contentPanel);
		addButton(btn);
	}	
}
