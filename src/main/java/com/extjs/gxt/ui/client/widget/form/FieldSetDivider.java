package com.extjs.gxt.ui.client.widget.form;

/**
 * A field set drawn as a titled section under a line, without the box around it.
 */
public class FieldSetDivider extends FieldSet {

    public FieldSetDivider() {
        // Only the top border is kept, forming the line above the title.
        setStyleAttribute("borderWidth", "1px 0 0 0");
        // Zero side padding lines the fields up with content outside the set.
        setStyleAttribute("paddingLeft", "0");
        setStyleAttribute("paddingRight", "0");
    }
}
