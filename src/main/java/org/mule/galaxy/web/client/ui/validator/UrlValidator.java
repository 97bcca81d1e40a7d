/*
 * Trims the field's text and matches it whole against one pattern. It returns the message on a
 * mismatch or on null, and null when the text matches.
 */
package org.mule.galaxy.web.client.ui.validator;

import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.Validator;

/**
 * Accepts an http or https URL with a host, e.g. http://localhost:8080/agent.
 */
public class UrlValidator implements Validator {

    /**
     * Scheme, then a host with no blank, /, :, ? or #, an optional numeric port, then an optional
     * path, query or fragment without blanks.
     */
    private static final String URL = "https?://[^\\s/:?#]+(:[0-9]+)?([/?#]\\S*)?";

    public String validate(Field<?> field, String value) {
        if (value == null || !value.trim().matches(URL)) {
            return "Please enter a valid URL, e.g. http://localhost:8080/agent";
        }
        return null;
    }
}
