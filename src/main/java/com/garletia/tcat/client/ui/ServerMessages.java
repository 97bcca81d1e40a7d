/*
 * Gives the server confirmation prompts as GWT Messages with default texts, each tied to a key by
 * @Key. Three of them take the group name, which replaces {0}; the unregister prompt takes no
 * argument.
 */
package com.garletia.tcat.client.ui;

import com.google.gwt.i18n.client.Messages;

public interface ServerMessages extends Messages {


    @DefaultMessage("Are you sure you want to unregister the selected servers so that you will no longer manage them with Tcat Server?")
    @Key("servers_UnregisterConf")
    String servers_UnregisterConf();
    
    /**
     * For example, serverGrpName "web" yields "...add the selected servers to the group web?".
     */
    @DefaultMessage("Are you sure you want to add the selected servers to the group {0}?")
    @Key("servers_AddToGroupConf")
    String servers_AddToGroupConf(String serverGrpName);

    @DefaultMessage("Are you sure you want to delete the group {0}? If you have deployed packages to this group, their applications will be undeployed from all servers in the group.")
    @Key("servers_DeleteGroupConf")
    String servers_DeleteGroupConf(String serverGrpName);

    @DefaultMessage("Are you sure you want to remove the selected servers from group {0}? All applications deployed to this group will be undeployed from the selected servers.")
    @Key("servers_RemoveFromGroupConf")
    String servers_RemoveFromGroupConf(String serverGrpName);
}
