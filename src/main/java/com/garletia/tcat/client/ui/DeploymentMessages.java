/*
 * Declares an empty GWT Messages interface for deployment text; it has no methods.
 */
package com.garletia.tcat.client.ui;

import com.google.gwt.i18n.client.Messages;

public interface DeploymentMessages extends Messages {
    
    
    
    
}
