/*
 * Holds the fixed text for the server pages as GWT Constants, grouped by view: the server and
 * group toolbar, dialogs, and the detail views for logs, threads, applications, system info, files
 * and summary. Each method name is its properties key, and each method returns a single string
 * with no arguments, so nothing is substituted into the text.
 */
package com.garletia.tcat.client.ui;

import com.google.gwt.i18n.client.Constants;

public interface ServerConstants extends Constants {
    String servers_TabTip();

    String servers_NewServerBtn();

    String servers_NewGroupBtn();

    String servers_RegisterAndAddToGroupBtn();

    String servers_AddToGroupBtn();
    /**
     * The server Messages interface declares this key and the other confirmation keys again with a
     * group name parameter; this version takes no argument and returns its text unchanged.
     */
    String servers_AddToGroupConf();

    String servers_SetProfileBtn();

    String servers_RemoveFromGroupBtn();
    String servers_RemoveFromGroupConf();
    /**
     * Unlike the other confirmation keys, this one has no counterpart in the server Messages
     * interface.
     */
    String servers_ModifyGroupConf();

    String servers_DeleteGroupBtn();
    String servers_DeleteGroupConf();

    String servers_RenameGrpBtn();

    String servers_UnregisterBtn();
    String servers_UnregisterConf();

    String servers_Tip();

    String servers_HelpLink();
    String newServerDlg_Tip();
    String newGroupDlg_Tip();
    String renameGroupDlg_Tip();
    /**
     * The dashboard tab tip lives in this server interface, so code that reads it needs a
     * ServerConstants instance.
     */
    String dashboard_TabTip();

    //======================= quick view
   String servers_Details_Quick_Tip();
    //========================= status view
   String servers_Details_Status_Tip();
    //========================= logs view
   String servers_Details_Logs_Name();
   String servers_Details_Logs_Class();
   String servers_Details_Logs_Type();
   String servers_Details_Logs_Timestamp();
   String servers_Details_Logs_Size();
   String servers_Details_Logs_Tip();
    //=========================== threads view
   String servers_Details_Threads_ID();
   String servers_Details_Threads_Name();
   String servers_Details_Threads_Group();
   String servers_Details_Threads_Daemon();
   String servers_Details_Threads_Priority();
   String servers_Details_Threads_Susp();
   String servers_Details_Threads_Classloader();
   String servers_Details_Threads_Runnable_Class();
   /**
    * Short keys such as servers_Details_Threads_WC, servers_Details_Threads_BC and
    * servers_Details_Apps_SER are used exactly as the properties keys, so renaming a method here
    * must be matched by the same rename in each properties file.
    */
   String servers_Details_Threads_WC();
   String servers_Details_Threads_ThreadClass();
   String servers_Details_Threads_BC();
   String servers_Details_Threads_InNative();
   String servers_Details_Threads_State();
   String servers_Details_Threads_ExecPt();
   String servers_Details_Threads_App();
   String servers_Details_Threads_Interrupted();
   String servers_Details_Threads_Tip();
    //======================== application view
   String servers_Details_Apps_Tip();
   String servers_Details_Apps_Name();
   String servers_Details_Apps_Status();
   String servers_Details_Apps_Sessions_Tip();
   String servers_Details_Apps_Sess();
   String servers_Details_Apps_SessTimeout();
   String servers_Details_Apps_Description();
   String servers_Details_Apps_Resources_Tip();
   String servers_Details_Apps_JSP();
   String servers_Details_Apps_Servlets_Tip();
   String servers_Details_Apps_SER();
   String servers_Details_Apps_Attrs_Tip();
   String servers_Details_Apps_Params_Tip();
   String servers_Details_Apps_Filters_Tip();
   String servers_Details_Apps_JDBC();
   String servers_Details_Apps_JSPs_Tip();
   String servers_Details_Apps_Req();
   String servers_Details_Apps_CATTR();
   String servers_Details_Apps_SATTR();
   String servers_Details_Apps_CntxDesc_Tip();
   String servers_Details_Apps_DplyDesc_Tip();
   String servers_Details_Apps_CLSTRD();
    //========================== system info view
   String servers_Details_SysInfo_Tip();
    //========================= file manager view
   String servers_Details_Files_Tip();
   String servers_Details_Files_NewFolderBtn();
   String servers_Details_Files_NewFileBtn();
   String servers_Details_Files_UploadBtn();
   String servers_Details_Files_EditBtn();
   String servers_Details_Files_DeleteBtn();
   String servers_Details_Files_DeleteWarn();
   String servers_Details_Files_DownloadBtn();
   String servers_Details_Files_Edit_SaveBtn();
   String servers_Details_Files_Edit_ResetBtn();
   String servers_Details_Files_Edit_CancelBtn();
    //========================= overview view
   String servers_Details_Summary_Tip();
   String servers_Details_Summary_DeleteProperty();
   /**
    * Two restart keys exist, this one among the summary view keys and servers_RestartBtn among the
    * detail keys; each has its own properties entry.
    */
   String servers_Details_Summary_RestartBtn();
    //========================== details
   String servers_Details_Tip();
   String servers_ServerDiscoveryView_Tip();
   String servers_UnregServersView_Tip();
   String servers_ReloadAppBtn();
   String servers_StopAppBtn();
   String servers_StartAppBtn();
   String servers_RestartBtn();
    String servers_TabSearch();
}
