package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Refuses values that match a regular expression, e.g. a forbidden character. Subclasses that
 * accept only matching values negate validate(Object).
 */
public class RegexValidator implements Validator {

    private final String regex;

    public RegexValidator(String regex) {
        this.regex = regex;
    }

    /**
     * @return true when the value is acceptable, i.e. it does not match the expression
     */
    public boolean validate(Object value) {
        // String.matches tests the whole value, so the expression must cover all of it; ".*[<>].*"
        // refuses any value containing < or >. null is accepted.
        return value == null || !String.valueOf(value).matches(regex);
    }

    public String validate(Field<?> field, String value) {
        return validate(value) ? null : "The value \"" + value + "\" is not allowed";
    }
}
