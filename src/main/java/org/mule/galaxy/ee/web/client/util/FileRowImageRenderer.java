package org.mule.galaxy.ee.web.client.util;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ComponentPlugin;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;

/**
 * The first column of a grid of repository rows: a folder icon for a row whose "isDirectory" is
 * true, else a file icon. Added both to the column list and as a plugin of the grid.
 */
public class FileRowImageRenderer extends ColumnConfig implements ComponentPlugin {

    private static final String FOLDER_IMAGE = "galaxy-plugins/images/tree/folder.gif";
    private static final String FILE_IMAGE = "galaxy-plugins/images/tree/file.gif";

    public FileRowImageRenderer() {
        // The renderer reads "isDirectory" directly, whatever property it is given, so this id and
        // that key must change together.
        setId("isDirectory");
        setHeader("");
        // A fixed 24 pixels, with no sorting, resizing or menu, leaves room for the 16-pixel icon.
        setWidth(24);
        setFixed(true);
        setSortable(false);
        setResizable(false);
        setMenuDisabled(true);
        setRenderer(new GridCellRenderer<ModelData>() {
            public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex,
                                 ListStore<ModelData> store, Grid<ModelData> grid) {
                // Only Boolean.TRUE counts as a folder; a missing value or a non-Boolean value,
                // such as the string "true", shows the file icon.
                boolean folder = Boolean.TRUE.equals(model.get("isDirectory"));
                // The image paths are relative, so they resolve against the page's address.
                return "<img src=\"" + (folder ? FOLDER_IMAGE : FILE_IMAGE) + "\" width=\"16\" height=\"16\" alt=\""
                        + (folder ? "Folder" : "File") + "\"/>";
            }
        });
    }

    /**
     * The column draws the icons itself; the grid needs nothing more.
     */
    public void init(Component component) {
    }
}
