/*
 * Extends the shared dashboard message interface with quick-start texts whose defaults are set
 * through GWT Messages annotations. Each @Key fixes the lookup key and each @DefaultMessage gives
 * the fallback text, where {0} is replaced by the method's argument. The defaults embed HTML tags
 * such as <i> and <b>, so they are markup, not plain text.
 */
package com.garletia.tcat.client.ui;

public interface DashboardMessages extends com.garletia.console.client.DashboardMessages {

    @Key("quickstart_ServerTip")
    @DefaultMessage("A <i>Server</i> is a Tomcat instance that contains the Tcat Server client. Servers are organized into groups. You have <b>{0} server(s) to register</b> (If you do not have multicasting enabled, this value will be zero; click to add the servers manually).")
    String quickstart_ServerTip(String numberOfServers);

    @Key("quickstart_Deployments")
    @DefaultMessage("A <i>Deployment</i> is a bundle of web applications that you deploy to one or more servers. Click to select web applications to deploy and their target servers.")
    String quickstart_Deployments();

    @Key("quickstart_DemoTip")
    @DefaultMessage("Request a <i>Demo</i> of Tcat from one of the MuleSoft professionals.")
    String quickstart_DemoTip();

    /**
     * The int argument fills {0}; for example, days = 14 renders as "expire in 14 days".
     */
    @Key("quickstart_ExtendLicenseTip")
    @DefaultMessage("Your trial license will expire <i>in {0} days </i>. Click here to extend your trial license.")
    String quickstart_ExtendLicenseTip(int days);

    @Key("quickstart_TomcatSupportTip")
    @DefaultMessage("With the Tcat subscription you will also obtain 24x7 Tomcat support, click here to learn more.")
    String quickstart_TomcatSupportTip();

}
