package org.mule.galaxy.ee.common.util;

/**
 * Base of the products' holders of image paths, which add their paths as constants.
 */
public class Images {
}
