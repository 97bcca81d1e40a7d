/*
 * Exercises the Servers tab in a browser: the group tree, the server grid with its filter and
 * check-box actions, the New Server form and the list of discovered agents. createData builds all
 * data once through SVC, with every name prefixed by P, and gives each job its own servers so
 * actions in one test leave the rows of the others alone. It also appends three agents to the
 * standin.discovered system property for the discovery page, and restoreDiscovered puts back the
 * earlier value after the class. Grid helpers find rows by the exact text of their name cell
 * through rowXpath.
 */
package consoletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.garletia.tcat.dto.ServerProfile;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.ee.common.dto.ServerGroup;

import standin.TcatServiceImpl;

/** Jobs S1-S9: the Servers tab (tree, server list and its actions, new server, discovery). */
public class ServersTest extends ConsoleTest {

    /**
     * "t2" followed by the clock in milliseconds modulo 1,000,000 in base 36, so at most four
     * characters; a remainder of 123,456 gives "2n9c" and P becomes "t22n9c".
     */
    private static final String P = "t2" + Long.toString(System.currentTimeMillis() % 1000000, 36);
    private static final TcatServiceImpl SVC = new TcatServiceImpl();
    /**
     * Group ids returned by saveServerGroup: g1 holds a and b, g2 holds s7i, and g3 holds s3x and
     * s3y.
     */
    private static String g1;
    private static String g2;
    private static String g3;
    /**
     * The value standin.discovered had before createData, or null if it was unset;
     * restoreDiscovered puts this value back.
     */
    private static String discovered;
    /**
     * Ids of the servers P-a and P-b, the two members of g1.
     */
    private static String a;
    private static String b;

    @BeforeClass
    public static void createData() throws Exception {
        g1 = SVC.saveServerGroup(new ServerGroup(null, P + "-g1"));
        a = server("a");
        b = server("b");
        SVC.addToGroup(Arrays.asList(a, b), g1, false);
        g2 = SVC.saveServerGroup(new ServerGroup(null, P + "-g2"));
        g3 = SVC.saveServerGroup(new ServerGroup(null, P + "-g3"));
        // s3x and s3y are the servers of g3 that S3 lists and filters.
        SVC.addToGroup(Arrays.asList(server("s3x"), server("s3y")), g3, false);
        SVC.saveServerProfile(new ServerProfile(null, P + "-prof"), false);
        // These servers join no group and serve jobs S4 to S7, one pair or trio per job.
        for (String n : new String[] {"s4c", "s4d", "s5e", "s5f", "s6g", "s6h", "s6norestart", "s7j"}) {
            server(n);
        }
        // s7i is the only server put into g2 here; S4 and S9 add more later.
        SVC.addToGroup(Arrays.asList(server("s7i")), g2, false);
        DeploymentVersion v = new DeploymentVersion();
        // s7dep is listed in the deployment's latest version, which is why S7 expects
        // unregistering it to be refused.
        v.setServerIds(new ArrayList<>(Arrays.asList(server("s7dep"))));
        Deployment d = new Deployment();
        d.setName(P + "-dep");
        d.setLatest(v);
        SVC.saveDeployment(d, false);
        discovered = System.getProperty("standin.discovered");
        // When the property was unset, two default agents are used as the start of the list.
        String agents = discovered != null ? discovered
            : "agent1=http://127.0.0.1:51001/agent,agent2=http://127.0.0.1:51002/agent";
        for (String n : new String[] {"d1", "d2", "d3"}) {
            agents += "," + P + "-" + n + "=http://127.0.0.1:9/" + P + "-" + n;
        }
        System.setProperty("standin.discovered", agents);
    }

    /** Puts the stand-in's discovered agents back as they were. */
    @AfterClass
    public static void restoreDiscovered() {
        if (discovered == null) {
            // The property was unset before, so it is removed rather than left holding the test's
            // agents.
            System.clearProperty("standin.discovered");
        } else {
            System.setProperty("standin.discovered", discovered);
        }
    }

    /** Job S1: the tree shows All, the groups and Unregistered with counts; select and expand navigate. */
    @Test
    public void treeBrowsesServersByGroup() throws Exception {
        reload("servers/all");
        // The All node's label must carry the same count that the service reports.
        waitFor(node("All (" + SVC.getTotalServerCount() + ")"));
        waitFor(By.xpath("//*[@id='SERVER_PANEL_TREE_ID']//b[contains(.,'Unregistered (')]"));
        // g1 shows (2) because createData put exactly a and b into it.
        click(node(P + "-g1 (2)"));
        waitToken("servers/" + g1);
        waitForText(P + "-g1 Servers");
        expand(g1);
        waitFor(node(P + "-b"));
        expand("all");
        // Once All is expanded as well, P-a appears twice in the tree, under g1 and under All.
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(d -> all(node(P + "-a")).size() == 2);
        click(node(P + "-a"));
        waitToken("server/" + a);
        waitForText("Server Details: " + P + "-a");
    }

    /** Job S1: a server opened from the list of the selected All node gets selected under All in the tree. */
    @Test
    public void treeSelectsServerOpenedFromAll() {
        reload("servers/all");
        expand("all");
        waitFor(node(P + "-b"));
        // node() matches by contains, so "All (" finds the All node whatever its count.
        click(node("All ("));
        click(By.xpath(rowXpath(P + "-b") + "//td[contains(@class,'x-grid3-td-name')]"));
        waitToken("server/" + b);
        // The tree node for b under All has the id "SERVER_PANEL_TREE_ID_all/" followed by b's id,
        // and must show the selected style.
        waitFor(By.xpath("//*[@id='SERVER_PANEL_TREE_ID_all/" + b + "']//*[contains(@class,'x-ftree2-selected')]"));
    }

    /** Job S2: groups are created, renamed and deleted; blank and taken (any case) names are refused. */
    @Test
    public void managesServerGroups() {
        reload("servers/all");
        click("New Group");
        prompt("");
        fieldError("Group name is required");
        // The upper-cased name of an existing group is refused, so uniqueness ignores case.
        prompt((P + "-G1").toUpperCase());
        fieldError("Group name must be unique");
        prompt(P + "-new");
        click(node(P + "-new (0)"));
        waitForText(P + "-new Servers");
        click("New Server");
        waitToken("servers/new");
        click("Rename");
        // The rename prompt starts with the group's current name.
        assertEquals(P + "-new", promptField().getAttribute("value"));
        prompt(P + "-renamed");
        waitFor(node(P + "-renamed (0)"));
        click("Delete");
        windowButton("Yes");
        waitUntilGone(P + "-renamed");
        // After the group is deleted, the route falls back to "servers".
        waitToken("servers");
    }

    /** Job S3: a group's list shows its servers, filters them, and picks up new ones; an unknown group goes to all. */
    @Test
    public void listsAndFiltersServers() throws Exception {
        reload("servers/" + g3);
        waitForText(P + "-g3 Servers");
        waitFor(row(P + "-s3x"));
        filter(P + "-s3y");
        waitFor(row(P + "-s3y"));
        assertTrue(all(row(P + "-s3x")).isEmpty());
        // s3y2 is added to g3 while the filter is on; its name contains P-s3y, so it passes the
        // filter and has to show up.
        SVC.addToGroup(Arrays.asList(server("s3y2")), g3, false);
        waitFor(row(P + "-s3y2"));
        // An unknown group id shows the error and then leads to servers/all.
        reload("servers/" + P + "-nosuchgroup");
        waitForText("The specified server group does not exist.");
        waitToken("servers/all");
    }

    /** Job S4: checked servers are added to a group and removed from it; the buttons wait for a check. */
    @Test
    public void addsAndRemovesCheckedServersToGroup() {
        reload("servers/all");
        filter(P + "-s4");
        // Both buttons stay disabled until a row is checked.
        assertFalse(button("Add to Group").isEnabled());
        assertFalse(button("Remove from Group").isEnabled());
        check(P + "-s4c");
        check(P + "-s4d");
        button("Add to Group").click();
        menuItem(P + "-g2");
        // "No" answers the window that follows the group choice; the groups cells must then show
        // g2.
        windowButton("No");
        waitCell(P + "-s4c", "groups", P + "-g2");
        waitCell(P + "-s4d", "groups", P + "-g2");
        button("Remove from Group").click();
        menuItem(P + "-g2");
        windowButton("No");
        // After removal from g2, both servers belong to no group, so the cells are empty.
        waitCell(P + "-s4c", "groups", "");
        waitCell(P + "-s4d", "groups", "");
    }

    /** Job S5: the profile of checked servers is set, then cleared with "None"; the button waits for a check. */
    @Test
    public void setsAndClearsProfileOfCheckedServers() {
        reload("servers/all");
        filter(P + "-s5");
        assertFalse(button("Set Profile").isEnabled());
        check(P + "-s5e");
        check(P + "-s5f");
        button("Set Profile").click();
        menuItem(P + "-prof");
        waitCell(P + "-s5e", "profileName", P + "-prof");
        waitCell(P + "-s5f", "profileName", P + "-prof");
        button("Set Profile").click();
        // "None" clears the profile, and the cell then shows "None".
        menuItem("None");
        waitCell(P + "-s5e", "profileName", "None");
        waitCell(P + "-s5f", "profileName", "None");
    }

    /** Job S6: checked servers restart (down for a moment); a server that cannot restart gets an alert. */
    @Test
    public void restartsCheckedServers() {
        reload("servers/all");
        filter(P + "-s6");
        check(P + "-s6g");
        check(P + "-s6norestart");
        button("Restart").click();
        waitForText("Are you sure you want to restart the selected servers?");
        windowButton("Yes");
        // The restart is refused for the whole selection because one of the checked servers cannot
        // restart.
        waitForText("Cannot restart server(s)");
        waitForText("Restarts are not supported on one or more of the selected servers!");
        windowButton("Ok");
        // The refused server's row is clicked through checkRow, unlike check, which only clicks a
        // row that is not already selected.
        checkRow(row(P + "-s6norestart"));
        check(P + "-s6h");
        button("Restart").click();
        windowButton("Yes");
        // Restarted servers show the status Unknown for a while.
        waitFor(By.xpath(rowXpath(P + "-s6g") + "//span[@title='Unknown']"));
        waitFor(By.xpath(rowXpath(P + "-s6h") + "//span[@title='Unknown']"));
    }

    /** Job S7: checked servers are unregistered and leave grid and tree; a server in a deployment is refused. */
    @Test
    public void unregistersCheckedServers() throws Exception {
        reload("servers/all");
        // All is expanded first so that s7i's node is in the tree, making its later removal
        // visible.
        expand("all");
        waitFor(node(P + "-s7i"));
        filter(P + "-s7");
        check(P + "-s7i");
        check(P + "-s7j");
        button("Unregister").click();
        waitForText("Are you sure you want to unregister the selected servers");
        windowButton("Yes");
        // s7dep is still listed, which means the grid has redrawn without the unregistered rows.
        waitFor(row(P + "-s7dep"));
        assertTrue(all(row(P + "-s7i")).isEmpty() && all(row(P + "-s7j")).isEmpty());
        assertTrue(all(node(P + "-s7i")).isEmpty() && all(node(P + "-s7j")).isEmpty());
        // The All count must fall to what the service now reports.
        waitFor(node("All (" + SVC.getTotalServerCount() + ")"));
        check(P + "-s7dep");
        button("Unregister").click();
        windowButton("Yes");
        waitForText("There were errors unregistering the selected servers:");
        waitForText("The server " + P + "-s7dep cannot be unregistered until it is removed from all deployments.");
        waitFor(row(P + "-s7dep"));
    }

    /** Job S8: New Server registers an agent URL and opens the server; '/' and taken names are refused. */
    @Test
    public void addsServerByAgentUrl() {
        reload("servers/all");
        click("New Server");
        waitToken("servers/new");
        WebElement name = waitFor(By.cssSelector("#SERVER_NEW_NAME_ID input, input#SERVER_NEW_NAME_ID"));
        WebElement url = driver.findElement(By.cssSelector("#SERVER_NEW_AGENT_URL_ID input, input#SERVER_NEW_AGENT_URL_ID"));
        // The agent URL field starts with this default.
        assertEquals("http://localhost:8080/agent", url.getAttribute("value"));
        name.sendKeys(P + "/x");
        button("Add").click();
        fieldError("Server name can not contain '/'.");
        name.clear();
        name.sendKeys(P + "-a");
        url.clear();
        url.sendKeys("http://127.0.0.1:9/" + P + "-s8");
        button("Add").click();
        waitForText("There is already a server named " + P + "-a");
        name.clear();
        // Enter submits the form, the same as clicking Add.
        name.sendKeys(P + "-s8", Keys.ENTER);
        waitForText("Server Details: " + P + "-s8");
        // The new server's id is not known to the test, so only the route's prefix is checked.
        assertTrue(token().startsWith("server/"));
    }

    /** Job S9: checked discovered agents are registered under their edited names; failures are listed. */
    @Test
    public void registersDiscoveredServers() {
        reload("servers/all");
        // The Unregistered node leads to the discovery route.
        click(node("Unregistered ("));
        waitToken("discovery");
        // The name is edited before checking, since check then finds the row by its new name.
        editName(P + "-d1", P + "-d1x");
        check(P + "-d1x");
        check(P + "-d2");
        button("Register & Add To Group").click();
        menuItem(P + "-g2");
        waitToken("servers/all");
        // The renamed agent is registered under its edited name and placed in the chosen group.
        waitCell(P + "-d1x", "groups", P + "-g2");
        waitCell(P + "-d2", "groups", P + "-g2");
        reload("discovery");
        editName(P + "-d3", P + "/d3");
        check(P + "/d3");
        button("Register").click();
        waitForText("There were errors registering the selected servers:");
        // A name with '/' fails on registration, and the failure is listed together with the
        // server name.
        waitForText("While registering server " + P + "/d3: Server name can not contain '/'.");
    }

    private static String server(String n) throws Exception {
        // Registers P-n at a URL on port 9 that carries the same name and returns the new server's
        // id.
        return SVC.register(P + "-" + n, "http://127.0.0.1:9/" + P + "-" + n, null);
    }

    private static void expand(String nodeId) {
        // nodeId is a group id or "all"; the tree node's element id is the tree id plus "_" plus
        // nodeId.
        click(By.cssSelector("[id='SERVER_PANEL_TREE_ID_" + nodeId + "'] .x-tree3-node-joint"));
    }

    private static By node(String text) {
        // Matches by contains, so "P-a" would also match any label that merely contains it.
        return By.xpath("//*[@id='SERVER_PANEL_TREE_ID']//span[contains(@class,'x-tree3-node-text')][contains(.,'"
            + text + "')]");
    }

    private static String rowXpath(String name) {
        // The trailing space in 'x-grid3-row ' keeps classes that only start with x-grid3-row,
        // such as x-grid3-row-checker, from matching; the name cell must equal the name exactly.
        return "//div[contains(@class,'x-grid3-row ')][.//td[contains(@class,'x-grid3-td-name')][.='" + name + "']]";
    }

    private static By row(String name) {
        return By.xpath(rowXpath(name));
    }

    /** Checks the row's box unless it is checked already. */
    private static void check(String name) {
        actOn(row(name), r -> {
            // A row that is already selected is left alone, so calling check twice does not
            // uncheck it.
            if (!r.getAttribute("class").contains("x-grid3-row-selected")) {
                r.findElement(By.className("x-grid3-row-checker")).click();
            }
            return r;
        });
    }

    private static void waitCell(String name, String column, String text) {
        By cell = By.xpath(rowXpath(name) + "//td[contains(@class,'x-grid3-td-" + column + "')]");
        // Stale elements are ignored because the grid redraws its rows while the cell is polled.
        new WebDriverWait(driver, Duration.ofSeconds(20)).ignoring(StaleElementReferenceException.class)
            .until(d -> d.findElement(cell).getText().trim().equals(text));
    }

    private static void filter(String text) {
        WebElement f = waitFor(By.cssSelector("#SERVER_TABLE_HEADERS_ID input"));
        // The text is typed without clearing the field first; each test reloads the page before
        // calling filter.
        f.sendKeys(text);
        // Waits until no grid row lacks the text, meaning every row left contains it.
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(d -> d.findElements(
            By.xpath("//div[contains(@class,'x-grid3-row ')][not(contains(.,'" + text + "'))]")).isEmpty());
    }

    private static WebElement button(String text) {
        // Returns the element instead of clicking it, so tests can check isEnabled first.
        return waitFor(By.xpath("//button[.='" + text + "']"));
    }

    private static void menuItem(String text) {
        // Matches a menu entry whose whole text equals the given text.
        click(By.xpath("//*[contains(@class,'x-menu-list-item')][.='" + text + "']"));
    }

    private static void windowButton(String text) {
        // Only buttons inside a window are matched, which keeps toolbar buttons with the same
        // label apart.
        click(By.xpath("//div[contains(@class,'x-window')]//button[.='" + text + "']"));
    }

    private static WebElement promptField() {
        // The first input inside a window, the prompt's text field.
        return waitFor(By.xpath("//div[contains(@class,'x-window')]//input"));
    }

    private static void prompt(String value) {
        WebElement f = promptField();
        f.clear();
        f.sendKeys(value);
        windowButton("Ok");
    }

    /** A field's error shows as an icon whose tool tip, shown on hover, holds the message. */
    private static void fieldError(String text) {
        // Waits for an img with role alert, the icon a refused field shows.
        WebElement icon = waitFor(By.cssSelector("img[role=alert]"));
        // Moving the mouse onto the icon shows the tool tip that holds the message.
        new org.openqa.selenium.interactions.Actions(driver).moveToElement(icon).perform();
        waitForText(text);
    }

    private static void editName(String name, String newName) {
        // Clicking the name cell opens the grid's inline editor.
        click(By.xpath(rowXpath(name) + "//td[contains(@class,'x-grid3-td-name')]"));
        WebElement editor = waitFor(By.xpath("//*[@id='SERVER_UNREGISTERED_GRID_ID']//input"));
        // Ctrl+A selects the old name so the new one replaces it, and Enter commits.
        editor.sendKeys(Keys.chord(Keys.CONTROL, "a"), newName, Keys.ENTER);
        // Waits for a row with the new name, which confirms the edit took effect.
        waitFor(row(newName));
    }

    private static void waitToken(String t) {
        // Waits up to 20 seconds for the route to equal t exactly.
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(d -> token().equals(t));
    }
}
