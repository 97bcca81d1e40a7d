package org.mule.galaxy.repository.rpc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when a policy refuses an action; tells, for each refused item, why.
 */
public class WPolicyException extends Exception {

    /**
     * Keys are ItemInfo objects, which compare by identity since ItemInfo has no equals. Iteration
     * order is not fixed.
     */
    private Map<ItemInfo, Collection<WApprovalMessage>> policyFailures = new HashMap<ItemInfo, Collection<WApprovalMessage>>();

    public WPolicyException() {
    }

    public WPolicyException(Map<ItemInfo, Collection<WApprovalMessage>> policyFailures) {
        this.policyFailures = policyFailures;
    }

    public Map<ItemInfo, Collection<WApprovalMessage>> getPolicyFailures() {
        return policyFailures;
    }
}
