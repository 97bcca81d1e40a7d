/*
 * Lists the threads of one server in a filterable grid and keeps the list current. doShowPage
 * loads the threads through an RPC loader into a store. It builds a toolbar with a name and state
 * filter and a slider that sets the refresh interval, and a grid whose execution-point cell opens
 * a ThreadDetailPanel. A repeating timer then calls refreshAndMerge, which fetches the threads
 * again and merges them into the same store, and hidePage cancels that timer. Users with the kill
 * permission get an extra column for confirming and killing a thread, after which the list is
 * refreshed.
 */
package com.garletia.tcat.client.ui.server.threads;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SliderEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Slider;
import com.extjs.gxt.ui.client.widget.WidgetComponent;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Image;
import com.garletia.tcat.client.TcatModule;
import com.garletia.tcat.client.TcatServiceAsync;
import com.garletia.tcat.client.ui.server.ServerMenuPanel;
import com.garletia.tcat.client.util.TcatUIUtil;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.field.SearchStoreFilterField;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.AbstractFlowComposite;
import org.mule.galaxy.web.client.ui.panel.PaddedContentPanel;
import org.mule.galaxy.web.client.ui.panel.WidgetHelper;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;
import org.mule.galaxy.web.rpc.AbstractCallback;
import org.mule.galaxy.web.rpc.DefaultLoadListener;

/**
 * List of the current threads.
 *
 */
public class ThreadListPanel extends AbstractFlowComposite {

	private final TcatModule tcatModule;
	private String serverId;
	private ServerMenuPanel menuPanel;
	private ExtendedListStore<BeanModel> store;
	/**
	 * Refresh interval in milliseconds; 30000 starts the slider at 30 seconds.
	 */
	private int timerValue = 30000;
	private BasicGrid<BeanModel> grid;

	public ThreadListPanel(ServerMenuPanel menuPanel, String serverId) {
		this.tcatModule = menuPanel.getTcatModule();
		this.serverId = serverId;
		this.menuPanel = menuPanel;
	}

	/**
	 * Calls refreshAndMerge every timerValue milliseconds once doShowPage schedules it. As a field
	 * initializer it exists before any show or hide call, so hidePage can always cancel it.
	 */
	private Timer threadRefreshTimer = new Timer() {
		public void run() {
			refreshAndMerge();
		}
	};

	/**
	 * Set in doShowPage when the kill column is added; the cell-click listener uses it to find
	 * where the execution-point column sits.
	 */
	private boolean canKill;

	public void hidePage() {
		super.hidePage();
		// Stops background fetches while the page is hidden; the next doShowPage schedules the
		// timer again.
		threadRefreshTimer.cancel();
	}

	public void doShowPage() {
		super.doShowPage();

		final TcatServiceAsync svc = tcatModule.getTcatService();

		RpcProxy<List<SunThread>> proxy = new RpcProxy<List<SunThread>>() {
			protected void load(Object loadConfig, AsyncCallback<List<SunThread>> callback) {
				svc.listThreads(serverId, callback);
			}
		};

		BeanModelReader reader = new BeanModelReader();
		final ListLoader<ListLoadResult<BeanModel>> loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, reader);
		loader.setRemoteSort(false);
		loader.addLoadListener(new DefaultLoadListener(menuPanel));
		loader.load();

		// Kept in a field because refreshAndMerge merges later fetches into this same store, which
		// the filter and grid stay bound to.
		store = new ExtendedListStore<BeanModel>(loader);
		store.setMonitorChanges(true);

		// panel
		ContentPanel contentPanel = new PaddedContentPanel();

		ToolBar toolbar = new ToolBar();

		SearchStoreFilterField<BeanModel> filter = new SearchStoreFilterField<BeanModel>() {

			@Override
			protected boolean doSelect(Store<BeanModel> store, BeanModel parent, BeanModel record, String property, String filter) {
				String name = record.get("name");
				name = name.toLowerCase();

				String state = record.get("state");
				state = state.toLowerCase();

				return name.indexOf(filter.toLowerCase()) != -1 || state.indexOf(filter.toLowerCase()) != -1;
			}

		};
		filter.bind(store);
		toolbar.add(filter);
		toolbar.add(new FillToolItem());

		Slider slider = new Slider();
		slider.setWidth(100);
		slider.setToolTip("Refresh Interval (in seconds)");
		// The slider works in seconds and the timer in milliseconds: 30000 shows as 30, within a
		// range of 10 to 90 in steps of 5.
		slider.setValue(getTimerValue() / 1000);
		slider.setIncrement(5);
		slider.setMinValue(10);
		slider.setMaxValue(90);
		slider.setClickToChange(false);
		slider.addListener(Events.Change, new Listener<SliderEvent>() {
			public void handleEvent(SliderEvent se) {
				// Moving the slider to 45 stores 45000 ms. Calling scheduleRepeating on a GWT
				// Timer replaces its earlier schedule, so the new interval takes effect at once.
				setTimerValue(se.getNewValue() * 1000);
				threadRefreshTimer.scheduleRepeating(getTimerValue());
			}
		});
		toolbar.add(slider);
		toolbar.add(new WidgetComponent(WidgetHelper.newSpacer("10")));

		List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

		RowNumberer r = new RowNumberer();
		columns.add(r);

		// One handler is shared by every kill icon. It acts on the row selected in the grid, not
		// on the icon's own cell, and does nothing when no row is selected. The Long id is passed
		// on as its decimal string.
		final ClickHandler imageHandler = new ClickHandler() {
			public void onClick(ClickEvent event) {
				ModelData data = grid.getSelectionModel().getSelectedItem();
				if (data != null) {
					// kill the thread
					Long threadId = (Long) data.get("id");
					GWT.log("Kill Thread:" + threadId);
					warnKill(Long.toString(threadId));
				}
			}
		};

		// The kill column exists only with the SERVER_THREADS_KILL permission, and its presence
		// moves every later column one index to the right.
		if (tcatModule.getGalaxy().hasPermission("SERVER_THREADS_KILL")) {
			canKill = true;
			ColumnConfig killAction = new ColumnConfig();
			killAction.setSortable(false);
			killAction.setWidth(25);
			killAction.setRenderer(new GridCellRenderer<ModelData>() {
				public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<ModelData> store,
						Grid<ModelData> grid) {
					// Each rendered cell gets its own image, wired to the shared click handler.
					Image i = new Image("images/delete_config.gif");
					i.setStyleName("clickable");
					i.addClickHandler(imageHandler);
					return i;
				}
			});
			columns.add(killAction);
		}

		ColumnConfig id = new ColumnConfig("id", "Id", 50);
		columns.add(id);

		ColumnConfig name = new ColumnConfig("name", "Name", 150);
		name.setRenderer(new GridCellRenderer<BeanModel>() {
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<BeanModel> store,
					Grid<BeanModel> grid) {
				String name = (String) model.get(property);
				String lock = (String) model.get("lockName");

				// The lock name and thread name, joined as "lock:name", are handed to quickTip
				// together with the name; the grid shows such tips because of enableQuickTip
				// below.
				return CommonUIUtil.quickTip(lock + ":" + name, name);
			}
		});
		columns.add(name);

		// Shows the shortened execution point as a link-styled cell, with the full text as its
		// tool tip.
		ColumnConfig executionPoint = new ColumnConfig("executionPoint.abbrExecutionPoint", "Execution Point", 150);
		executionPoint.setRenderer(new FauxLinkRenderer("executionPoint.displayExecutionPoint"));
		columns.add(executionPoint);

		ColumnConfig state = new ColumnConfig("state", "State", 125);
		columns.add(state);

		ColumnConfig inNative = new ColumnConfig("inNative", "In Native", 75);
		columns.add(inNative);

		ColumnConfig suspended = new ColumnConfig("suspended", "Susp", 75);
		columns.add(suspended);

		ColumnConfig waitedCount = new ColumnConfig("waitedCount", "WC", 75);
		columns.add(waitedCount);

		ColumnConfig blockedCount = new ColumnConfig("blockedCount", "BC", 75);
		columns.add(blockedCount);

		final ColumnModel columnModel = new ColumnModel(columns);

		grid = new BasicGrid<BeanModel>(store, columnModel);
		// The blocked-count column, the last one, stretches to fill the remaining width.
		grid.setAutoExpandColumn("blockedCount");
		grid.enableQuickTip();
		grid.addPlugin(r);
		// Column indexes run numberer 0, kill 1 if present, then id, name and execution point. The
		// execution point is therefore index 4 with the kill column and 3 without it. A click
		// opens the popup only in that column and only when the row has an executionPoint.
		grid.addListener(Events.CellClick, new Listener<BaseEvent>() {
			public void handleEvent(BaseEvent be) {
				GridEvent<?> ge = (GridEvent<?>) be;
				//if Executionpoint column hit, display the info in a new panel
				if ((canKill && ge.getColIndex() == 4) || (!canKill && ge.getColIndex() == 3)) {
					// look up the execpoint on the selected object
					BeanModel stackElement = ge.getModel().get("executionPoint");
					if (stackElement != null) {
						Long tid = ge.getModel().get("id");
						String threadId = Long.toString(tid);
						// open the stack trace popup
						new ThreadDetailPanel(menuPanel, serverId, threadId);

					}
				}
			}
		});

		contentPanel.add(toolbar);
		contentPanel.add(grid);

		panel.add(contentPanel);

		// Starts periodic refetching at the current timerValue; the first fetch comes from
		// loader.load above.
		threadRefreshTimer.scheduleRepeating(getTimerValue());
	}

	protected void refreshAndMerge() {
		// Fetches the full list again and hands it to CommonUIUtil.mergeThreads with the existing
		// store, so the grid and filter keep their binding.
		tcatModule.getTcatService().listThreads(serverId, new AbstractCallback<List<SunThread>>(menuPanel) {
			public void onCallSuccess(List<SunThread> threads) {
				CommonUIUtil.mergeThreads(threads, store);
			}
		});
	}

	private void warnKill(final String threadId) {
		Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
			public void handleEvent(MessageBoxEvent ce) {
				Button btn = ce.getButtonClicked();

				// Only the button with item id "yes" leads to a kill; any other answer closes the
				// box with no effect.
				if ("yes".equals(btn.getItemId())) {
					killSelectedThread(threadId);
				}

			}

		};
		MessageBox.confirm("Confirm", "Are you sure you want to kill the selected thread?", l);
	}

	private void killSelectedThread(String threadId) {
		// On success the list is refreshed at once instead of waiting for the timer. On failure,
		// the menu panel shows a message built from the exception with "Could not kill thread" as
		// its text.
		tcatModule.getTcatService().killThread(serverId, threadId, new AbstractCallback(menuPanel) {
			public void onCallSuccess(Object o) {
				refreshAndMerge();
				GWT.log("Thread Killed", null);
			}

			public void onCallFailure(Throwable caught) {
				GWT.log("Thread Kill Failure", null);
				menuPanel.setMessage(TcatUIUtil.getExceptionMessage(caught, "", "Could not kill thread"));
			}
		});
	}

	public int getTimerValue() {
		return timerValue;
	}

	/**
	 * Only stores the value; a new interval takes effect when the timer is next scheduled, as the
	 * slider listener does.
	 */
	public void setTimerValue(int timerValue) {
		this.timerValue = timerValue;
	}
}
