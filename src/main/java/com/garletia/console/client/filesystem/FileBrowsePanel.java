/*
 * Browses one server's files through the file service. The path field holds the folder now shown,
 * relative and without a leading slash, with "" as the root. load lists a folder and updates path,
 * the toolbar label and the grid together, but only when the call succeeds. Up, Refresh and
 * showPage all go through load. A click on a name either loads that folder or has view read the
 * file and show it in a read-only window.
 */
package com.garletia.console.client.filesystem;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.LabelToolItem;
import com.garletia.console.ConsoleGalaxy;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Element;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.dto.AbstractServer;
import org.mule.galaxy.ee.common.util.CommonUIUtil;
import org.mule.galaxy.web.client.ui.button.ToolbarButton;
import org.mule.galaxy.web.client.ui.button.ToolbarButtonEvent;
import org.mule.galaxy.web.client.ui.grid.BasicGrid;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.client.ui.panel.Showable;
import org.mule.galaxy.web.client.ui.panel.ToolbarButtonBar;
import org.mule.galaxy.web.client.ui.renderer.FauxLinkRenderer;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * The Files tab of a server: the entries of one folder of the server's files. A folder's name
 * opens it, a file's name shows its text, and Up goes to the parent folder. The folder is read
 * again on every show.
 */
public class FileBrowsePanel extends LayoutContainer implements Showable {

    private final AbstractServer server;
    private final ErrorPanel errorPanel;
    private final FileServiceAsync fileService;
    private final ListStore<BeanModel> store = new ListStore<BeanModel>();
    /**
     * Starts as "/" to match the root path "" before the first load.
     */
    private final LabelToolItem pathLabel = new LabelToolItem("/");
    /**
     * Changes only in load's success callback, so it always names the folder the grid shows.
     */
    private String path = "";

    /**
     * @param galaxy the console; whoever made the panel has checked the user may see the files.
     */
    public FileBrowsePanel(AbstractServer server, ErrorPanel errorPanel, ConsoleGalaxy galaxy, FileServiceAsync fileService) {
        this.server = server;
        this.errorPanel = errorPanel;
        this.fileService = fileService;
        setId("FILE_BROWSE_PANEL_ID");
    }

    @Override
    protected void onRender(Element parent, int index) {
        // The toolbar and grid are built on first render; the store exists from construction, so a
        // load before render still keeps its rows.
        super.onRender(parent, index);
        ToolbarButtonBar toolbar = new ToolbarButtonBar();
        toolbar.add(new ToolbarButton("Up", new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent event) {
                // Strips the last path part: "logs/app" gives "logs", and "logs", having no slash,
                // gives the root "". At the root, Up reloads the root.
                int slash = path.lastIndexOf('/');
                load(slash < 0 ? "" : path.substring(0, slash));
            }
        }));
        toolbar.add(new ToolbarButton("Refresh", new SelectionListener<ToolbarButtonEvent>() {
            public void componentSelected(ToolbarButtonEvent event) {
                load(path);
            }
        }));
        toolbar.add(pathLabel);
        add(toolbar);

        List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
        ColumnConfig name = new ColumnConfig("name", "Name", 250);
        name.setRenderer(new FauxLinkRenderer());
        columns.add(name);
        ColumnConfig size = new ColumnConfig("size", "Size", 90);
        // Folders show "Folder" in place of a size; files show their byte count in readable form.
        size.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> store, Grid<BeanModel> grid) {
                FileInfo file = model.getBean();
                return file.isDirectory() ? "Folder" : CommonUIUtil.byteCountToDisplaySize(file.getSize());
            }
        });
        columns.add(size);
        ColumnConfig modified = new ColumnConfig("lastModified", "Last Modified", 160);
        modified.setDateTimeFormat(DateTimeFormat.getMediumDateTimeFormat());
        columns.add(modified);
        BasicGrid<BeanModel> grid = new BasicGrid<BeanModel>(store, new ColumnModel(columns));
        grid.setId("FILE_BROWSE_GRID_ID");
        grid.setAutoExpandColumn("name");
        grid.addListener(Events.CellClick, new Listener<GridEvent<ModelData>>() {
            public void handleEvent(GridEvent<ModelData> event) {
                // Column 0 is the name column, the only one that reacts to clicks.
                if (event.getColIndex() == 0) {
                    FileInfo file = store.getAt(event.getRowIndex()).getBean();
                    if (file.isDirectory()) {
                        // The entry's path becomes the new folder as it is, so listed paths must
                        // run from the root for Up and the label to be right.
                        load(file.getPath());
                    } else {
                        view(file);
                    }
                }
            }
        });
        add(grid);
    }

    public void showPage(List<String> params) {
        // Ignores params; reloading the current folder keeps the place the user left.
        load(path);
    }

    public void hidePage() {
    }

    private void load(final String folder) {
        fileService.listFiles(server.getId(), folder, new AbstractCallback<List<FileInfo>>(errorPanel) {
            @Override
            public void onCallSuccess(List<FileInfo> files) {
                // A failed call leaves path, label and rows as they were.
                path = folder;
                pathLabel.setLabel("/" + folder);
                store.removeAll();
                // Wrapped as bean models so the size renderer and the click handler can get the
                // FileInfo back with getBean.
                store.add(BeanModelLookup.get().getFactory(FileInfo.class).createModel(files));
            }
        });
    }

    private void view(final FileInfo file) {
        // The file's whole text comes back as one string.
        fileService.readFile(server.getId(), file.getPath(), new AbstractCallback<String>(errorPanel) {
            @Override
            public void onCallSuccess(String text) {
                // A new window opens for each viewed file, so several can be open at once.
                Window window = new Window();
                window.setId("FILE_VIEW_WINDOW_ID");
                window.setHeading(server.getName() + ": /" + file.getPath());
                window.setSize(700, 450);
                window.setLayout(new FitLayout());
                TextArea area = new TextArea();
                area.setReadOnly(true);
                area.setValue(text);
                window.add(area);
                window.show();
            }
        });
    }
}
