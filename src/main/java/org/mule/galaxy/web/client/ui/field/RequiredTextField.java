package org.mule.galaxy.web.client.ui.field;

import com.extjs.gxt.ui.client.widget.form.TextField;

import org.mule.galaxy.web.client.ui.validator.FieldNotEmptyValidator;

/**
 * A text field that must not be left blank.
 */
public class RequiredTextField extends TextField<String> {

    public RequiredTextField() {
        // Blank is refused as well as what the validator refuses.
        setAllowBlank(false);
        setValidator(new FieldNotEmptyValidator());
    }
}
