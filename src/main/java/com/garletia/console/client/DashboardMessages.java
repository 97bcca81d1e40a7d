package com.garletia.console.client;

import com.google.gwt.i18n.client.Messages;

/**
 * Messages of the dashboard and its quick start panel; products extend it with their own keys.
 */
public interface DashboardMessages extends Messages
{
}
