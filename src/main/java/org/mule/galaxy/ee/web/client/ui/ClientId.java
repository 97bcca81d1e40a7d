package org.mule.galaxy.ee.web.client.ui;

/**
 * Base of the products' holders of element ids, which add their ids as constants.
 */
public class ClientId {
}
