/*
 * Adds text accessors for the administration screens (server profile import, export, edit and
 * delete actions, users, licence, policies, lifecycles, properties and tab tips) to the inherited
 * administration interface of the same simple name, so one type serves both sets. Each method
 * takes no arguments and returns one string.
 */
package com.garletia.tcat.client.ui;

public interface AdministrationConstants extends com.garletia.console.client.AdministrationConstants {

    String admin_ServerProfiles_Import_File();

    String admin_ServerProfiles_Import_URL();

    String admin_ServerProfiles_Export();

    String admin_ServerProfiles_Delete();

    String admin_AddServerProfile_Save();

    String admin_AddServerProfile_SaveAndPublish();

    String admin_AddServerProfile_Delete();

    String admin_AddServerProfile_Cancel();

    String admin_AddServerProfile_NewVariable();

    String admin_AddServerProfile_RemoveVariable();

    String admin_License_Tip();

    String admin_Users_New();

    String admin_Users_Tip();

    String admin_TabTip();

    String admin_Tip();

    String admin_Policies_Tip();

    String admin_Lifecycles_Tip();

    String admin_Properties_Tip();

    String admin_ServerProfiles_Tip();

    String admin_ServerProfiles_New();

    String admin_AddServerProfile_Tip();

    String admin_EditServerProfile_Tip();

}
