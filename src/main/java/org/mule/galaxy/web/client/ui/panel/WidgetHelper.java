package org.mule.galaxy.web.client.ui.panel;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.layout.AccordionLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

/**
 * Base of the composite pages, and the small widgets and layout data the screens share: labels of
 * the summary tables, spacers, icons and link-looking text.
 */
public abstract class WidgetHelper extends Composite {

    private static final String DELETE_IMAGE = "images/icon_delete.gif";
    private static final String RESTORE_IMAGE = "images/icon_restore.gif";
    private static final String CLEAR_PIXEL = "images/clearpixel.gif";

    /**
     * A " | " separator for a row of inline links.
     */
    public static Widget newSpacerPipe() {
        // Non-breaking spaces keep the blanks around the pipe from collapsing.
        InlineHTML pipe = new InlineHTML("&nbsp;|&nbsp;");
        pipe.setStyleName("spacer-pipe");
        return pipe;
    }

    public static Widget newSpacer() {
        return newSpacer("5");
    }

    /**
     * An empty widget of the given width; a plain number is taken as pixels.
     */
    public static Widget newSpacer(String width) {
        HTML spacer = new HTML("&nbsp;");
        // A bare number gets a unit: "5" becomes "5px". Values such as "50%" or "2em" are used as
        // they are.
        spacer.setWidth(width.matches("[0-9]+") ? width + "px" : width);
        return spacer;
    }

    /**
     * The bold label in front of a value in a summary table.
     */
    public static Widget leftColumnLabel(String text) {
        Label label = columnLabel(text);
        label.addStyleName("left-column-label");
        // The padding keeps the label apart from its value cell.
        label.getElement().getStyle().setProperty("paddingRight", "10px");
        return label;
    }

    public static Widget leftColumnLabel(String text, String id) {
        Widget label = leftColumnLabel(text);
        label.getElement().setId(id);
        return label;
    }

    public static Label columnLabel(String text) {
        Label label = new Label(text);
        label.setStyleName("column-label");
        label.getElement().getStyle().setProperty("fontWeight", "bold");
        // nowrap keeps a label on one line however narrow its column.
        label.getElement().getStyle().setProperty("whiteSpace", "nowrap");
        return label;
    }

    /**
     * A value cell of a summary table; null shows as an empty cell.
     */
    public static Widget cellLabel(String text) {
        return cellLabel(new Label(text == null ? "" : text), null);
    }

    /**
     * A value cell for a number or any other value.
     */
    public static Widget cellLabel(Object value) {
        // null stays null, so it shows as an empty cell. Other values show as their text: 42 gives
        // "42".
        return cellLabel(value == null ? null : String.valueOf(value));
    }

    public static Widget cellLabel(Label label, String id) {
        label.addStyleName("cell-label");
        label.getElement().getStyle().setProperty("paddingRight", "10px");
        // The id is set only when one is given.
        if (id != null) {
            label.getElement().setId(id);
        }
        return label;
    }

    /**
     * Layout data for a table cell with the given padding on every side.
     */
    public static TableData paddedCell(int padding) {
        TableData data = new TableData();
        data.setPadding(padding);
        return data;
    }

    public static TableData colspan(int colspan) {
        TableData data = new TableData();
        data.setColspan(colspan);
        return data;
    }

    /**
     * The "›" between the parts of a breadcrumb.
     */
    public static Widget navSeparator() {
        HTML separator = new HTML("&rsaquo;");
        separator.setStyleName("nav-separator");
        return separator;
    }

    /**
     * A panel that stacks the content panels added to it as an accordion, each one collapsible
     * by a click on its title.
     * 
     * @param hideCollapseTool whether the items show no collapse button
     */
    public static ContentPanel createAccodionWrapperPanel(boolean hideCollapseTool) {
        AccordionLayout layout = new AccordionLayout();
        layout.setHideCollapseTool(hideCollapseTool);
        ContentPanel panel = new ContentPanel(layout);
        // No header and no borders, so only the accordion items are visible.
        panel.setHeaderVisible(false);
        panel.setBodyBorder(false);
        panel.setBorders(false);
        return panel;
    }

    public static String stringIsBold(String text, boolean bold) {
        return bold ? "<b>" + text + "</b>" : text;
    }

    /**
     * HTML of text that looks like a link; the caller handles the click.
     */
    public static String createFauxLink(String text, boolean bold) {
        // Uses the same class and style as FauxLinkRenderer's span, so links in widgets and grids
        // look alike.
        return "<span class=\"faux-link\" style=\"cursor:pointer;text-decoration:underline\">"
                + stringIsBold(text, bold) + "</span>";
    }

    public static Image deleteImage(String toolTip) {
        return newImage(DELETE_IMAGE, toolTip);
    }

    public static Image deleteImage(String toolTip, String id) {
        Image image = deleteImage(toolTip);
        image.getElement().setId(id);
        return image;
    }

    public static Image restoreImage(String toolTip) {
        return newImage(RESTORE_IMAGE, toolTip);
    }

    /**
     * A clickable icon; the tool tip is also its alternate text.
     */
    public static Image newImage(String url, String toolTip) {
        Image image = new Image(url);
        // The pointer cursor marks the image as clickable; the caller adds the click handler.
        image.getElement().getStyle().setProperty("cursor", "pointer");
        if (toolTip != null) {
            image.setTitle(toolTip);
            // The alternate text is set only together with a tool tip.
            image.getElement().setAttribute("alt", toolTip);
        }
        return image;
    }

    /**
     * A transparent image that only takes up room.
     */
    public static Image clearPixel(String width, String height, String styleName) {
        Image image = new Image(CLEAR_PIXEL);
        // Width and height are pixel counts given as text; a non-number throws
        // NumberFormatException.
        image.setPixelSize(Integer.parseInt(width), Integer.parseInt(height));
        if (styleName != null) {
            image.addStyleName(styleName);
        }
        return image;
    }

    public static String noneIfNull(String text) {
        // An empty text also gives "None"; a text of blanks is shown as it is.
        return text == null || text.length() == 0 ? "None" : text;
    }
}
