package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Refuses an empty value or one of blanks only.
 */
public class FieldNotEmptyValidator implements Validator {

    public String validate(Field<?> field, String value) {
        // trim makes a value of blanks such as "   " count as empty.
        if (value == null || value.trim().length() == 0) {
            return "This field is required";
        }
        // null tells the field the value is valid; a string is the error shown.
        return null;
    }
}
