package consoletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.pagefactory.ByChained;
import org.openqa.selenium.support.ui.WebDriverWait;

import standin.EnterpriseServiceImpl;
import standin.TcatServiceImpl;

/** Jobs D1-D5: the dashboard's quick start, its portlets, and the webapp charts. */
public class DashboardTest extends ConsoleTest {

    /**
     * Base 36 of a value below 1000000: at most four digits or lower-case letters (largest
     * "lflr"), usable in names and contexts.
     */
    private static final String N = Long.toString(System.nanoTime() % 1000000, 36);
    private static final TcatServiceImpl TCAT = new TcatServiceImpl();
    private static final String GROUP = "dash-group-" + N;
    private static final String SERVER_A = "dash-a-" + N;
    private static final String SHOP = "dshop" + N;
    /** A name with a dot: the portlet's merge keys rows by the context made from the name. */
    private static final String BLOG = "dblog.v2" + N;
    private static final String NEWS = "dnews" + N;
    private static String serverA;
    private static String shopDeployment;
    /**
     * Set before the add, so the add runs at most once per class even if it fails. Later reloads
     * rely on the portlet having been saved.
     */
    private static boolean portletAdded;
    /** The Webapp Status portlet of the test's group. */
    private static final By PORTLET = By.xpath("//div[contains(@class,'dashboard-portlet')][.//*[text()='Webapp Status']]"
        + "[.//*[text()='" + SHOP + "']]");

    /** Servers A, B in a group and C outside it; SHOP deployed to the group, BLOG to A, NEWS to C. */
    @BeforeClass
    public static void deployWebapps() throws Exception {
        open("");
        serverA = TCAT.register(SERVER_A, "http://dash" + N + ".local:1/agent", null);
        String serverB = TCAT.register("dash-b-" + N, "http://dash" + N + ".local:2/agent", null);
        String serverC = TCAT.register("dash-c-" + N, "http://dash" + N + ".local:3/agent", null);
        String group = TCAT.saveServerGroup(new ServerGroup(null, GROUP));
        TCAT.addToGroup(Arrays.asList(serverA, serverB), group, false);
        shopDeployment = deploy(SHOP, group);
        deploy(BLOG, serverA);
        deploy(NEWS, serverC);
        // NEWS, deployed last, is awaited for at most 100 × 200 ms = 20 s.
        for (int i = 0; i < 100 && TCAT.listWebApplications(serverC, false).isEmpty(); i++) {
            Thread.sleep(200);
        }
        // Two rows: SHOP on the group and BLOG on A, which is in the group. NEWS on C must not
        // count.
        assertEquals(2, TCAT.getWebappPortletInfo(Arrays.asList(group)).getData().size());
    }

    /** Job D1: trial items with the days left, server registration with the discovered count, new deployment. */
    @Test
    public void quickStartOffersTrialRegistrationAndDeploymentItems() {
        // Read by the server in this JVM as comma-separated name=url pairs. Two pairs give "2
        // server(s) to register".
        System.setProperty("standin.discovered",
            "qa" + N + "=http://qa" + N + ".local:1/agent,qb" + N + "=http://qb" + N + ".local:1/agent");
        // A trial with 9 days left. The finally block restores the licence and clears the property
        // even when an assertion fails, so later tests don't inherit them.
        EnterpriseServiceImpl.setLicense(true, 9);
        try {
            reload("dashboard");
            waitForText("in 9 days");
            waitForText("2 server(s) to register");
            assertTrue(all(By.id("QUICKSTART_OPT_OUT_ID")).isEmpty());
            click("Request Demo");
            // Only the iframe's src is checked, not what it loads.
            waitFor(By.cssSelector("iframe[src$='tcat-demo.php']"));
            reload("dashboard");
            click("Register Servers");
            waitUntilToken("discovery");
            open("dashboard");
            click("Create Deployments");
            waitUntilToken("deployment/new");

            // Without a trial, the opt-out shows and the trial items go.
            EnterpriseServiceImpl.setLicense(false, 100);
            reload("dashboard");
            waitFor(By.id("QUICKSTART_OPT_OUT_ID"));
            waitForText("Create Deployments");
            assertTrue(all(byText("Request Demo")).isEmpty());
            assertTrue(all(byText("Extend License")).isEmpty());
        } finally {
            System.clearProperty("standin.discovered");
            EnterpriseServiceImpl.setLicense(true, 30);
        }
    }

    /** Job D2: health counts with active sessions, a server overview with its Tomcat, deployments with webapps. */
    @Test
    public void healthOverviewAndDeploymentPortletsShowTcatRows() throws Exception {
        reload("dashboard");
        waitForText("Active Sessions:");
        // The total counts every registered server, including other classes' servers.
        waitFor(By.xpath("//*[@id='SERVER_HEALTH_PORTLET_SERVERS_COUNT_ID'][.='" + TCAT.getTotalServerCount() + "']"));
        assertEquals("0", waitFor(By.id("SERVER_HEALTH_PORTLET_ACTIVE_SESSIONS_COUNT_ID")).getText());

        waitFor(By.id("DASHBOARD_ADD_SERVER_OVERVIEW_STATUS")).click();
        choose("PORTLET_CONFIG_SERVER_ID", SERVER_A);
        waitFor(By.id("PORTLET_CONFIG_SAVE_ID")).click();
        WebElement overview = waitFor(By.xpath("//*[@id='SERVER_OVERVIEW_PORTLET_NAME_ID'][text()='" + SERVER_A
            + "']/ancestor::div[contains(@class,'dashboard-portlet')][1]"));
        // getText joins a label and its value with a newline.
        assertTrue(overview.getText().contains("Tomcat:\nJetty/"));
        By deployments = By.id("DEPLOYMENT_STATUS_PORTLET_GRID_ID");
        assertTrue(waitFor(new ByChained(deployments, By.xpath(".//*[text()='Webapps']"))).isDisplayed());
        // From the first cell: deployment, webapp, target group, status.
        assertEquals(Arrays.asList(SHOP + "-dep", SHOP, GROUP, "Deployed"), cells(new ByChained(deployments, row(SHOP)), 0));
        actOn(new ByChained(deployments, By.xpath(".//*[text()='" + SHOP + "-dep']")), link -> {
            // Centred first, so the click lands on the link rather than on whatever covers the
            // grid's edge.
            js("arguments[0].scrollIntoView({block: 'center'})", link);
            link.click();
            return link;
        });
        waitUntilToken("deployment/" + shopDeployment);
    }

    /** Job D3: a Webapp Status portlet for a group lists the group's webapps with deployment, status and sessions. */
    @Test
    public void webappStatusPortletListsGroupWebapps() {
        showWebappPortlet();
        // SHOP runs on both group servers, A and B, and BLOG on A only. The first number counts
        // running servers, as the actions below show.
        assertEquals(Arrays.asList(SHOP, SHOP + "-dep", "2 / 0 / 0", "0"), cells(portletRow(SHOP), 1));
        assertEquals(Arrays.asList(BLOG, BLOG + "-dep", "1 / 0 / 0", "0"), cells(portletRow(BLOG), 1));
        assertTrue(all(portletRow(NEWS)).isEmpty());
        click(new ByChained(portletRow(SHOP), By.xpath(".//*[text()='" + SHOP + "-dep']")));
        waitUntilToken("deployment/" + shopDeployment);
    }

    /** Job D4: checked webapps of two deployments are stopped, started, and one reloaded; buttons need a check. */
    @Test
    public void webappStatusPortletStopsStartsAndReloadsCheckedWebapps() {
        showWebappPortlet();
        for (String action : new String[] {"Start", "Stop", "Reload"}) {
            // The actions stay disabled until a row is checked.
            assertFalse(waitFor(button(action)).isEnabled());
        }
        checkRow(portletRow(SHOP));
        checkRow(portletRow(BLOG));
        // Stop moves the counts to the second place: SHOP 2 → 0 / 2, BLOG 1 → 0 / 1.
        act("Stop", "0 / 2 / 0", "0 / 1 / 0");
        act("Start", "2 / 0 / 0", "1 / 0 / 0");
        // A second click unchecks SHOP, so the next two actions touch only BLOG: SHOP stays "2 / 0
        // / 0".
        checkRow(portletRow(SHOP));
        act("Stop", "2 / 0 / 0", "0 / 1 / 0");
        // Reload brings the stopped BLOG back to running.
        act("Reload", "2 / 0 / 0", "1 / 0 / 0");
    }

    /** Job D5: each webapp chart type saves its context into the metric and draws from its provider. */
    @Test
    public void webappChartsSaveContextAndUseTheirProvider() {
        reload("dashboard");
        for (String[] chart : new String[][] {
            {"TOTAL_APP_REQUEST_CHART", "Request Count: app.requests./" + SHOP + " (per minute)", "total_req"},
            {"TOTAL_APP_RESPONSE_CHART", "Avg Response Time: app.avg_proc_time./" + SHOP + " (ms)", "total_avg_proc_time"},
            {"TOTAL_APP_ERROR_CHART", "Error Count: app.errors./" + SHOP + " (per minute)", "total_errors"}}) {
            waitFor(By.id("DASHBOARD_ADD_" + chart[0])).click();
            choose("CHART_CONFIG_SERVER_ID", SERVER_A);
            // Check: the context is required.
            waitFor(By.id("PORTLET_CONFIG_SAVE_ID")).click();
            // Saving without a context must mark the context input invalid.
            waitFor(By.xpath("//label[contains(text(),'Webapp Context')]/following::input[1][contains(@class,'x-form-invalid')]"));
            waitFor(By.xpath("//label[contains(text(),'Webapp Context')]/following::input[1]")).sendKeys("/" + SHOP);
            waitFor(By.id("PORTLET_CONFIG_SAVE_ID")).click();
            WebElement portlet = waitFor(By.xpath("//div[contains(@class,'dashboard-portlet')][.//*[text()='"
                + chart[1] + "']]"));
            // The image URL names the chart's provider and the server id chosen.
            assertTrue(portlet.findElement(By.tagName("img")).getAttribute("src")
                .contains("/console/charts/" + chart[2] + ".png?server=" + serverA));
        }
    }

    /** Clicks the action, confirms it, refreshes the portlet and waits for the shop and blog status. */
    private static void act(String action, String shop, String blog) {
        click(button(action));
        waitForText("Are you sure you want to " + action.toLowerCase() + " the selected context?");
        click("Yes");
        // Each poll presses Refresh, since the portlet does not pick up the new status by itself.
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(d -> {
            click(button("Refresh"));
            // Index 2 from cell 1 is the status column, after the webapp and the deployment.
            return cells(portletRow(SHOP), 1).get(2).equals(shop)
                && cells(portletRow(BLOG), 1).get(2).equals(blog);
        });
    }

    /** Shows the Webapp Status portlet of the test's group, added through the dashboard menu the first time. */
    private static void showWebappPortlet() {
        reload("dashboard");
        waitForText("Add to Dashboard");
        if (!portletAdded) {
            portletAdded = true;
            waitFor(By.id("DASHBOARD_ADD_WEBAPP_STATUS")).click();
            choose("PORTLET_CONFIG_GROUP_ID", GROUP);
            waitFor(By.id("PORTLET_CONFIG_SAVE_ID")).click();
        }
        waitFor(PORTLET);
    }

    /** The row of the Webapp Status portlet showing that text. */
    private static By portletRow(String text) {
        return new ByChained(PORTLET, row(text));
    }

    private static By button(String text) {
        return new ByChained(PORTLET, By.xpath(".//button[text()='" + text + "']"));
    }

    private static By row(String text) {
        return By.xpath(".//div[contains(@class,'x-grid3-row ')][.//*[text()='" + text + "']]");
    }

    /** The texts of a grid row's cells from the given one. */
    private static List<String> cells(By row, int from) {
        List<String> texts = actOn(row, r -> {
            List<String> list = new ArrayList<>();
            for (WebElement cell : r.findElements(By.className("x-grid3-cell-inner"))) {
                list.add(cell.getText().trim());
            }
            return list;
        });
        // A view of the cells from the given index. A row with fewer cells throws.
        return texts.subList(from, texts.size());
    }

    /** Picks the entry of a GXT combo box from its list. */
    private static void choose(String comboId, String text) {
        waitFor(By.cssSelector("#" + comboId + " .x-form-trigger")).click();
        // The option is matched by its whole text.
        waitFor(By.xpath("//*[contains(@class,'x-combo-list-item')][text()='" + text + "']")).click();
    }

    private static void waitUntilToken(String token) {
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(d -> token().equals(token));
    }
}
