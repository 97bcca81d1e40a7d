package org.mule.galaxy.repository.rpc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One reason a policy refused an action on an item: a message key (e.g. "USED_IN_DEPLOYMENT") and its
 * parameters.
 */
public class WApprovalMessage implements Serializable {

    private String message;
    /**
     * Defaults to an empty list; handlePolicyFailures calls isEmpty on it and prints it with
     * toString.
     */
    private List<String> parameters = new ArrayList<String>();

    public WApprovalMessage() {
    }

    public WApprovalMessage(String message, List<String> parameters) {
        this.message = message;
        this.parameters = parameters;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getParameters() {
        return parameters;
    }
}
