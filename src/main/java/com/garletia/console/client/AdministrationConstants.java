package com.garletia.console.client;

import com.google.gwt.i18n.client.Constants;

/**
 * Labels and tips of the administration screens; products extend it with their own keys.
 */
public interface AdministrationConstants extends Constants
{
}
