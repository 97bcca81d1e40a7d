package consoletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.garletia.tcat.dto.ApplicationRef;
import com.garletia.tcat.dto.WebApplicationAttribute;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.pagefactory.ByChained;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import standin.ConsoleServiceImpl;
import standin.GroupServiceImpl;
import standin.RegistryServiceImpl;
import standin.TcatServiceImpl;

/** Jobs P1-P10: a server's page, its webapps and their views, and its System tab. */
public class ServerPageTest extends ConsoleTest {

    /**
     * The millisecond clock modulo one million, written in base 36, gives at most four characters.
     * For example, 1000 gives "rs", making SHOP "/shoprs".
     */
    private static final String N = Long.toString(System.currentTimeMillis() % 1000000, 36);
    private static final String SERVER = "page-srv-" + N;
    private static final String SHOP = "/shop" + N;
    /**
     * Nested context under SHOP. Its page token and its WAR name use '#' in place of the inner
     * slash, as openView and the overview test show.
     */
    private static final String ADMIN = SHOP + "/admin";
    private static final TcatServiceImpl TCAT = new TcatServiceImpl();
    /**
     * Ids returned by register and set in the class setup. Only serverId receives the deployment.
     */
    private static String serverId;
    private static String noRestartId;
    private static String restartId;

    /** A server with two webapps (one nested context) deployed from WARs uploaded to the repository. */
    @BeforeClass
    public static void deployWebapps() throws Exception {
        open("");
        serverId = TCAT.register(SERVER, "http://pages" + N + ".local:8080/agent", null);
        noRestartId = TCAT.register("page-norestart-" + N, "http://pages" + N + ".local:8081/agent", null);
        restartId = TCAT.register("page-restart-" + N, "http://pages" + N + ".local:8082/agent", null);
        List<ApplicationRef> apps = new ArrayList<>();
        for (String ctx : new String[] {SHOP, ADMIN}) {
            String name = ctx.equals(SHOP) ? "shop" : "admin";
            Map<String, Serializable> props = new HashMap<>();
            // Each artifact version stores, under the artifact property, the value uploadFile
            // returns for the generated WAR.
            props.put("artifact", uploadFile(war(name)));
            String id = new RegistryServiceImpl().addVersionedItem("/Applications", name + N, "1.0", null, "artifact",
                "artifactVersion", null, props);
            // The ApplicationRef takes the new version id, the artifact name, version 1.0, the
            // repository path and the context the webapp is deployed at.
            apps.add(new ApplicationRef(id, name + N, "1.0", "/Applications/" + name + N + "/1.0", ctx));
        }
        DeploymentVersion v = new DeploymentVersion();
        v.setApplications(apps);
        // Only the first server is targeted, so the other two registered servers have no webapps.
        v.setServerIds(new ArrayList<>(Arrays.asList(serverId)));
        Deployment d = new Deployment();
        d.setName("pages-" + N);
        d.setLatest(v);
        TCAT.saveDeployment(d, true);
        // Polls up to 100 times at 200 ms intervals, about 20 s in all, until the server lists
        // both contexts. If they never appear, the assert that follows fails the setup.
        for (int i = 0; i < 100 && TCAT.listWebApplications(serverId, false).size() < 2; i++) {
            Thread.sleep(200);
        }
        assertEquals(2, TCAT.listWebApplications(serverId, false).size());
    }

    /** Job P1: the tree opens the server page with its tabs; a tab click writes its token; an unknown id fails. */
    @Test
    public void opensServerPageWithTabsAndRejectsUnknownId() {
        open("servers/all");
        // The server is picked by its name inside the tree panel, so the page is reached through
        // the tree.
        visible(By.xpath("//*[@id='SERVER_PANEL_TREE_ID']//*[text()='" + SERVER + "']")).click();
        see("Server Details: " + SERVER);
        assertEquals("server/" + serverId, token());
        for (String tab : new String[] {"Dashboard", "Webapps", "System", "Files", "Logs", "Threads", "Status",
            "Connectors", "Jmx", "Settings"}) {
            assertTrue(tab(tab).isDisplayed());
        }
        tab("Connectors").click();
        see("Connectors of " + SERVER);
        assertEquals("server/" + serverId + "/connectors", token());

        // An id that was never registered sends the page back to the all-servers list with an
        // error.
        open("server/nosuch" + N);
        see("The specified server does not exist.");
        assertEquals("servers/all", token());
    }

    /** Job P1: a server whose group alone grants Files and Threads, shown after one without them, opens its tabs. */
    @Test
    public void opensTabsOfServerWithOtherPermissions() throws Exception {
        // The first group's permission list is changed in place: the two rights are removed from
        // it and granted only through the new group, which holds serverId but not noRestartId.
        List<String> admins = new GroupServiceImpl().getGroups().get(0).getPermissions();
        List<String> granted = Arrays.asList("SERVER_FILES_VIEW", "SERVER_THREADS_VIEW");
        String group = TCAT.saveServerGroup(new ServerGroup(null, "page-grp-" + N));
        TCAT.addToGroup(Arrays.asList(serverId), group, false);
        try {
            admins.removeAll(granted);
            ConsoleServiceImpl.SERVER_GROUP_PERMISSIONS.put(group, new HashSet<>(granted));
            reload("server/" + noRestartId);
            see("Server Details: page-norestart-" + N);
            // With the rights gone from the first group and noRestartId outside the new group, no
            // Threads tab is drawn for that server.
            assertTrue(all(By.cssSelector("[id$='SERVER_TAB_PREFIX-Threads']")).isEmpty());
            open("server/" + serverId + "/threads");
            see("Server Details: " + SERVER);
            waitUntil(() -> tab("Threads").getAttribute("class").contains("x-tab-strip-active"));
            tab("Files").click();
            waitUntil(() -> token().equals("server/" + serverId + "/files"));
        } finally {
            ConsoleServiceImpl.SERVER_GROUP_PERMISSIONS.remove(group);
            admins.addAll(granted);
            reload("");
        }
    }

    /** Job P1: while the server restarts (health "Unknown") only Settings stays enabled and is shown. */
    @Test
    public void restartingServerLeavesOnlySettings() throws Exception {
        // The restart is requested through the service, so the page opens while the server is
        // already restarting.
        TCAT.restartServer(restartId);
        open("server/" + restartId + "/dashboard");
        see("Server Details: page-restart-" + N);
        // The wait covers the time the page needs to mark its tabs disabled; the other tabs are
        // then checked just once.
        waitUntil(() -> tabDisabled("Dashboard"));
        assertTrue(tabDisabled("Webapps") && tabDisabled("System"));
        assertFalse(tabDisabled("Settings"));
        assertTrue(tab("Settings").getAttribute("class").contains("x-tab-strip-active"));
    }

    /** Job P2: Restart Server asks, restarts, and the reloaded dashboard shows the server restarting. */
    @Test
    public void restartsServerFromDashboard() {
        open("server/" + noRestartId + "/dashboard");
        see("Server Details: page-norestart-" + N);
        // The button is found once on this page and its state is polled until it reads as
        // disabled, since noRestartId must not offer a restart.
        WebElement button = button("Restart Server");
        waitUntil(() -> disabled(button));

        open("server/" + restartId + "/dashboard");
        see("Server Details: page-restart-" + N);
        // The button is looked up again because a new page has been opened.
        waitUntil(() -> !disabled(button("Restart Server")));
        button("Restart Server").click();
        see("Are you sure you want to restart the server?");
        yes();
        see("Unknown");
    }

    /** Job P3: the webapp list shows both contexts with their deployment and status; the filter narrows it. */
    @Test
    public void listsAndFiltersWebapps() {
        open("server/" + serverId + "/webapps");
        see(ADMIN);
        assertTrue(rowText(SHOP).contains("pages-" + N));
        // actOn applies the function to the deployment link inside the shop row, and the link's
        // href must point at a deployment token.
        assertTrue(actOn(new ByChained(row(SHOP), By.linkText("pages-" + N)), e -> e.getAttribute("href"))
            .contains("#deployment/d"));
        assertTrue(rowText(ADMIN).contains("Running"));
        // Typing into the empty filter hides the shop row, whose display name, shopN app, comes
        // from its web.xml.
        searchField().sendKeys("admin");
        waitUntilGone("shop" + N + " app");
        assertTrue(rowText(ADMIN).contains("admin" + N + " app"));
    }

    /** Job P4: Stop, Start and Reload act on the checked rows after a confirm; buttons wait for a check. */
    @Test
    public void stopsAndStartsCheckedWebapps() {
        open("server/" + serverId + "/webapps");
        see(ADMIN);
        // All three actions start disabled because no row is checked yet.
        assertTrue(disabled(button("Stop")) && disabled(button("Start")) && disabled(button("Reload")));
        check(SHOP);
        check(ADMIN);
        button("Stop").click();
        see("Are you sure you want to stop the selected context?");
        yes();
        see("Context stop command executed");
        waitUntil(() -> rowText(SHOP).contains("Stopped") && rowText(ADMIN).contains("Stopped")); // the 10-s merge
        // Once the grid is refreshed, both rows are checked again before Start is pressed.
        refreshGrid();
        check(SHOP);
        check(ADMIN);
        button("Start").click();
        see("Are you sure you want to start the selected context?");
        yes();
        see("Context start command executed");
        refreshGrid();
        waitUntil(() -> rowText(SHOP).contains("Running") && rowText(ADMIN).contains("Running"));
        // Only the nested context is checked for Reload.
        check(ADMIN);
        button("Reload").click();
        see("Are you sure you want to reload the selected context?");
        yes();
        see("Context reload command executed");
    }

    /** Job P5: a nested context opens on its Overview, kept on refresh; the views are listed alphabetically. */
    @Test
    public void opensNestedWebappOverview() {
        open("server/" + serverId + "/webapps");
        click(ADMIN);
        // The page token escapes '#' as %23, so it is normalised before being compared with the
        // shopN#admin:view form.
        waitUntil(() -> token().replace("%23", "#").equals("server/" + serverId + "/webapps/shop" + N + "#admin:view"));
        see("Runtime Overview");
        WebElement docBase = see("shop" + N + "#admin.war");
        // The element found first must go stale, which shows the view was rebuilt before the text
        // is looked up again.
        waiting().until(ExpectedConditions.stalenessOf(docBase));
        see("shop" + N + "#admin.war"); // still shown once the 10-s refresh rebuilt it
        // The chart URL carries the context path URL-encoded, with each / written as %2F.
        assertTrue(visible(By.cssSelector("img[src*='charts/app_avg_proc_time.png']")).getAttribute("src")
            .contains("series=%2Fshop" + N + "%2Fadmin"));
        visible(By.cssSelector("img[src*='charts/app_req.png']"));
        visible(By.xpath("//*[contains(@class,'x-toolbar')]//*[text()='" + ADMIN + "']"));
        openViews();
        List<String> names = new ArrayList<>();
        // Reads the drop-down entries in display order and compares them with a sorted copy.
        for (WebElement e : all(By.cssSelector(".x-combo-list-item"))) {
            names.add(e.getText());
        }
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        assertEquals(sorted, names);
        assertTrue(names.containsAll(Arrays.asList("Overview", "Context Attributes", "Sessions", "Servlets")));
    }

    /** Job P6: context attributes are listed and filtered; one is removed; a stale one reports the failure. */
    @Test
    public void removesContextAttribute() throws Exception {
        openView(SHOP, "Context Attributes");
        visible(row("javax.servlet.context.tempdir"));
        // The field is kept in a variable because its selector only matches while it is empty, so
        // searchField could not find it again after typing.
        WebElement filter = searchField();
        filter.sendKeys("orderedLibs");
        waitUntilGone("javax.servlet.context.tempdir");
        // Select-all followed by backspace clears the filter, which brings the tempdir row back so
        // it can be removed.
        filter.sendKeys(Keys.chord(Keys.CONTROL, "a"), Keys.BACK_SPACE);
        removeAttribute("javax.servlet.context.tempdir");
        waitUntilGone("javax.servlet.context.tempdir");
        // After the tempdir attribute is removed, one attribute, orderedLibs, is left.
        assertEquals(1, TCAT.listWebAppContextAttributes(serverId, SHOP).size());

        // Removing it through the service leaves its row on screen, so the click below asks for an
        // attribute that no longer exists.
        WebApplicationAttribute libs = TCAT.listWebAppContextAttributes(serverId, SHOP).get(0);
        TCAT.removeContextAttribute(serverId, SHOP, String.valueOf(libs.getId()), libs.getName());
        removeAttribute("javax.servlet.context.orderedLibs");
        see("Could not remove attribute: The attribute javax.servlet.context.orderedLibs is no longer there.");
    }

    /** Job P7: servlets, servlet mappings, filters and filter mappings come from the WAR's web.xml. */
    @Test
    public void showsServletsAndFilters() throws Exception {
        openView(ADMIN, "Servlets");
        // Names such as adminCart and adminAuth come from the web.xml that war writes, where each
        // name is prefixed with the WAR's name.
        assertTrue(rowText("adminCart").contains("shop.CartServlet"));
        pickView("Servlet Mappings");
        assertTrue(rowText("/cart/*").contains("adminCart"));
        pickView("Filters");
        assertTrue(rowText("adminAuth").contains("shop.AuthFilter"));
        pickView("Filter Mappings");
        assertTrue(rowText("/secure/*").contains("adminAuth"));

        // The servlets view polls every 5 s on its own; the polls stop once the webapp's page is left.
        recordRpcs();
        open("server/" + serverId + "/webapps");
        see(SHOP);
        // Six seconds is longer than one 5 s poll interval, so a poll that was still running would
        // have been recorded.
        Thread.sleep(6000);
        assertFalse(rpcs().contains("listServletDetails"));
    }

    /** Job P8: the monitor pages of the nested webapp show in place. */
    @Test
    public void showsWebappMonitorPages() {
        openView(ADMIN, "Sessions");
        see("Sessions of " + ADMIN);
        pickView("JSPs");
        // Each value shown comes from the generated WAR: its JSP, resource-ref, context-param and
        // web.xml text.
        see("/admin.jsp");
        pickView("Resources");
        see("jdbc/adminDb");
        pickView("Parameters");
        see("adminMode");
        pickView("Deployment Descriptor");
        see("<servlet-class>shop.CartServlet</servlet-class>");
    }

    /** Job P9: the System tab shows the server's JVM, OS, memory pools and system properties. */
    @Test
    public void showsSystemPages() throws Exception {
        open("server/" + serverId + "/sysinfo");
        WebElement container = see("Container Information");
        assertTrue(see("standin-servers/" + serverId).isDisplayed());
        waiting().until(ExpectedConditions.stalenessOf(container)); // the 10-s refresh rebuilds it
        see("Container Information");
        // see returns the innermost matching element, and hidden pages can hold the same text, so
        // exactly one displayed copy of the heading is required.
        assertEquals(1, all(byText("Container Information")).stream().filter(WebElement::isDisplayed).count());
        assertTrue(see("Current Usage:").isDisplayed());
        pickView("OS Information");
        see("Free Swap:");
        visible(By.cssSelector("img[src*='charts/']"));
        pickView("Memory Utilization");
        see("Non-Heap Memory Usage");
        assertEquals(2, all(By.xpath("//*[contains(@class,'x-grid3-summary-row')]//*[text()='Total']")).size());
        // The pool name is placed inside quoted selector literals below, so names containing an
        // apostrophe are skipped. get throws if every name has one.
        String pool = TCAT.getMemoryPools(serverId).stream().map(MemoryPool::getName).filter(n -> !n.contains("'"))
            .findFirst().get();
        WebElement chart = visible(By.cssSelector("img[title^='" + pool + "']"));
        // The width before the click is the baseline. Clicking the pool's name cell must double
        // it, for example from 200 px to 400 px.
        int width = chart.getSize().getWidth();
        click(By.xpath("//*[contains(@class,'x-grid3-col-name')]//*[starts-with(text(),'" + pool + "')]"));
        waitUntil(() -> chart.getSize().getWidth() == 2 * width);
        pickView("System Properties");
        searchField().sendKeys("java.vm.name");
        // The expected value is the property of the JVM running this test.
        assertTrue(rowText("java.vm.name").contains(System.getProperty("java.vm.name")));
        // Once the filter is applied, rows of other properties such as java.version disappear.
        waitUntilGone("java.version");
        // The System Info link returns to the System tab's own token.
        see("System Info").click();
        assertEquals("server/" + serverId + "/sysinfo", token());
    }

    /** Job P10: GC and finalization are advised from System Information and Memory Utilization. */
    @Test
    public void advisesGcAndFinalization() {
        open("server/" + serverId + "/sysinfo");
        // The parenthesised link on the System Information view is tried first, then the same
        // action is repeated from the Memory Utilization button.
        see("(advise garbage collection)").click();
        see("Garbage Collection Initiated.");
        pickView("Memory Utilization");
        button("Advise GC").click();
        see("Garbage Collection Initiated.");
        button("Advise Finalization").click();
        see("Finalization Initiated");
    }

    // ---- helpers

    /** Answers Yes in the confirm box shown. */
    private static void yes() {
        visible(By.xpath("//button[normalize-space(.)='Yes']")).click();
    }

    private static WebElement searchField() {
        // ExtJS marks a field that shows its empty text with x-form-empty-field, so this finds the
        // first filter box that is still empty.
        return visible(By.cssSelector("input.x-form-empty-field"));
    }

    private static void refreshGrid() {
        // Clicks the first visible toolbar button, which these tests use to refresh the grid.
        visible(By.cssSelector(".x-toolbar .toolbar-btn")).click();
    }

    private static void removeAttribute(String name) {
        // Clicks the clickable image in the named attribute's row, then confirms the removal.
        click(new ByChained(row(name), By.cssSelector("img.clickable")));
        see("Are you sure you want to remove the selected attribute?");
        yes();
    }

    /** Opens a webapp's page and picks one of its views. */
    private static void openView(String ctx, String view) {
        // The leading slash is dropped and inner slashes become '#'; for example, /shoprs/admin
        // gives webapps/shoprs#admin:view. The toolbar showing the context confirms the page has
        // opened before a view is picked.
        open("server/" + serverId + "/webapps/" + ctx.substring(1).replace('/', '#') + ":view");
        visible(By.xpath("//*[contains(@class,'x-toolbar')]//*[text()='" + ctx + "']"));
        pickView(view);
    }

    private static void openViews() {
        // Opens the view drop-down through the trigger of the toolbar combo box.
        visible(By.cssSelector(".x-toolbar .x-form-trigger")).click();
    }

    private static void pickView(String view) {
        openViews();
        // Matches the list item whose whole text, with spaces normalised, equals the view name.
        visible(By.xpath("//div[contains(@class,'x-combo-list-item')][normalize-space(.)='" + view + "']")).click();
    }

    /** The innermost element showing the text, waiting for one (hidden pages may hold the same text). */
    private static WebElement see(String text) {
        return visible(byText(text));
    }

    /** The first displayed element found, waiting for one. */
    private static WebElement visible(By by) {
        // Identity function, so actOn's waiting and visibility checks hand back the element
        // itself.
        return actOn(by, e -> e);
    }

    private static WebElement tab(String label) {
        // Tab ids end with SERVER_TAB_PREFIX- followed by the label, so a suffix match finds the
        // tab whatever precedes it.
        return visible(By.cssSelector("[id$='SERVER_TAB_PREFIX-" + label + "']"));
    }

    private static boolean tabDisabled(String label) {
        return tab(label).getAttribute("class").contains("x-item-disabled");
    }

    private static WebElement button(String text) {
        // Matches ExtJS buttons or plain button elements that hold any text node equal to the
        // label once spaces are normalised.
        return visible(By.xpath("//*[contains(@class,'x-btn') or self::button][.//text()[normalize-space(.)="
            + "'" + text + "']]"));
    }

    private static boolean disabled(WebElement e) {
        // Either a class containing disabled or a disabled attribute counts; getAttribute returns
        // null when the attribute is absent.
        return e.getAttribute("class").contains("disabled") || e.getAttribute("disabled") != null;
    }

    /** The text of the grid row with a cell (or a line of one) reading exactly the given text. */
    private static String rowText(String cell) {
        return textOf(row(cell));
    }

    private static By row(String cell) {
        // Only text inside cell-inner divs counts, one normalised text node at a time, so a cell
        // split over lines matches on any one of them.
        return By.xpath("//div[contains(@class,'x-grid3-row ')][.//div[contains(@class,'x-grid3-cell-inner')]"
            + "//text()[normalize-space(.)='" + cell + "']]");
    }

    private static void check(String cell) {
        checkRow(row(cell));
    }

    /** A wait of 20 s that also outlasts grids redrawn while they are read. */
    private static WebDriverWait waiting() {
        // ignoring returns the FluentWait type, so the result is cast back to WebDriverWait.
        return (WebDriverWait) new WebDriverWait(driver, Duration.ofSeconds(20))
            .ignoring(StaleElementReferenceException.class);
    }

    private static byte[] war(String name) throws Exception {
        // Builds the WAR in memory: a web.xml whose servlet, filter, mapping, resource and
        // parameter names start with the given name, a JSP, and a placeholder library jar.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "WEB-INF/web.xml", "<web-app version=\"2.5\"><display-name>" + name + N + " app</display-name>"
                + "<context-param><param-name>" + name + "Mode</param-name><param-value>test</param-value></context-param>"
                + "<filter><filter-name>" + name + "Auth</filter-name><filter-class>shop.AuthFilter</filter-class>"
                + "<init-param><param-name>realm</param-name><param-value>shop</param-value></init-param></filter>"
                + "<filter-mapping><filter-name>" + name + "Auth</filter-name><url-pattern>/secure/*</url-pattern>"
                + "</filter-mapping><servlet><servlet-name>" + name + "Cart</servlet-name>"
                + "<servlet-class>shop.CartServlet</servlet-class><init-param><param-name>size</param-name>"
                + "<param-value>10</param-value></init-param><load-on-startup>1</load-on-startup></servlet>"
                + "<servlet-mapping><servlet-name>" + name + "Cart</servlet-name><url-pattern>/cart/*</url-pattern>"
                + "</servlet-mapping><resource-ref><res-ref-name>jdbc/" + name + "Db</res-ref-name>"
                + "<res-type>javax.sql.DataSource</res-type><res-auth>Container</res-auth></resource-ref></web-app>");
            // The JSP sits at the root of the WAR, which is why the JSPs view lists /admin.jsp for
            // the admin WAR.
            entry(zip, name + ".jsp", "<html>" + name + "</html>");
            entry(zip, "WEB-INF/lib/" + name + "-util.jar", "jar");
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        // Each entry is closed before the next putNextEntry, and its text is written as UTF-8
        // bytes.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
