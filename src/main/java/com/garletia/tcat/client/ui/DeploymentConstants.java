/*
 * Declares the deployment tab's text as GWT Constants: buttons, tips, the help link and the
 * package detail dialog labels. With no default annotations here, each value is read from the
 * properties entry whose key is the method name, and each method returns one fixed string.
 */
package com.garletia.tcat.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface DeploymentConstants extends Constants {
    String deploy_Tip();


    String deploy_HelpLink();
    String deploy_TabTip();

    String deploy_NewPkg_Tip();

    String deploy_PkgDetails_Tip();
    String deploy_PkgDetails_Cancel();
    String deploy_PkgDetails_Delete();
    String deploy_PkgDetails_Save();

    String deploy_PkgDetails_AddFromRepoApp();
    String deploy_PkgDetails_SaveDeploy();
    String deploy_PkgDetails_AddApp();
    String deploy_PkgDetails_NewApp();
    String deploy_PkgDetails_Redeploy();
    String deploy_PkgDetails_Undeploy();
    String deploy_PkgDetails_AddServer();

    String deploy_VersionHstry_Tip();

    String deploy_DeployBtn();

    String deploy_RedeployBtn();

    String deploy_UndeployBtn();

    String deploy_NewBtn();      

    String deploy_DelBtn();
    String deploy_DelPkgConfDlg();

    String addNewAppDlg_Tip();
}
