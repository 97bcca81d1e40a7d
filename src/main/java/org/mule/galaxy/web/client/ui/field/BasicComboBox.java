package org.mule.galaxy.web.client.ui.field;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.widget.form.ComboBox;

/**
 * A drop-down list to pick one of the models of its store; typing is not allowed.
 */
public class BasicComboBox<D extends ModelData> extends ComboBox<D> {

    public BasicComboBox() {
        // Not editable and forced selection, so the value is always a model of the store.
        setEditable(false);
        setForceSelection(true);
        // The trigger lists all models, not only those matching the text shown.
        setTriggerAction(TriggerAction.ALL);
    }
}
