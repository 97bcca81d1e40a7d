/*
 * Adds four image path strings, for upload, server group, server and computer icons, to the
 * inherited Images class.
 */
package com.garletia.tcat.client.ui;

public class Images extends org.mule.galaxy.ee.common.util.Images {
    public static final String ICON_UPLOAD = "images/icon_upload.gif";
        public static final String GRID_SERVER_GROUP_ICON = "images/grid/server-group.gif";
    public static final String GRID_SERVER_ICON = "images/grid/server.gif";
    public static final String ICON_COMPUTER = "css/classic/gifs/computer.gif";
  
}
