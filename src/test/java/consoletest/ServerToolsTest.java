/*
 * Drives the tool tabs of a single server's page in a browser and checks each tab against state
 * the test sets up directly through SVC and on disk. Before any test runs, registerServers
 * registers four servers on different agent URLs, one set for each group of jobs, and creates a
 * profile and two groups. It also gives the second group a deployment and writes known files into
 * the first server's folder. Helpers find a server's folder through its CATALINA_HOME variable and
 * write into it directly, so files and logs can change underneath the console. Each test begins
 * with openTab, which reloads the route for a server and tab and waits until that tab is active.
 */
package consoletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.pagefactory.ByChained;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.garletia.tcat.dto.ServerProfile;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import standin.TcatServiceImpl;

/** Jobs P11-P19: the tools of a server's page (files, logs, threads, monitor pages, JMX, settings). */
public class ServerToolsTest extends ConsoleTest {

    /**
     * Base-36 text of the clock in milliseconds modulo 10,000,000, appended to every name so that
     * repeated runs do not collide; for example a remainder of 1,234,567 gives "qglj". The
     * remainder is at most 9,999,999, so N has one to five characters.
     */
    private static final String N = Long.toString(System.currentTimeMillis() % 10000000, 36);
    /**
     * One service object shared by the whole class; the tests call it directly, outside the
     * browser, to set up state and to check the results of UI actions.
     */
    private static final TcatServiceImpl SVC = new TcatServiceImpl();
    /** a: read-only tools; b: edited by P18; c: unregistered by P17; d: variables of P19. */
    private static String a, b, c, d, profile, group1;
    /**
     * The Add button inside the nearest table that encloses the environment-variable name combo,
     * so that no other button labelled Add on the settings form is matched.
     */
    private static final By ADD_VARIABLE = By.xpath("//*[@id='SERVER_SETTINGS_ENVIRONMENT_COMBO_ID']/ancestor::table[1]"
        + "//button[normalize-space(.)='Add']");

    @BeforeClass
    public static void registerServers() throws Exception {
        // The four agent URLs differ only by port, 18081 to 18084; P15 looks for 18081 on a's
        // Connectors page, and P18 moves b to 18092.
        a = SVC.register("t4a-" + N, "http://127.0.0.1:18081/agent-" + N, null);
        b = SVC.register("t4b-" + N, "http://127.0.0.1:18082/agent-" + N, null);
        c = SVC.register("t4c-" + N, "http://127.0.0.1:18083/agent-" + N, null);
        d = SVC.register("t4d-" + N, "http://127.0.0.1:18084/agent-" + N, null);
        profile = SVC.saveServerProfile(new ServerProfile(null, "t4prof-" + N), false);
        group1 = SVC.saveServerGroup(new ServerGroup(null, "t4g1-" + N));
        String group2 = SVC.saveServerGroup(new ServerGroup(null, "t4g2-" + N));
        // Only a joins group1 and only d joins group2; b and c stay out of every group here, which
        // is why c's settings later show "None".
        SVC.addToGroup(Collections.singletonList(a), group1, false);
        SVC.addToGroup(Collections.singletonList(d), group2, false);
        // The deployment goes to group2, so it reaches d now; P18 adds b to group2 and then
        // expects the same application on b.
        String deployment = deploy("t4app" + N, group2);
        // Blocks until the deployment leaves IN_PROGRESS, so no test starts while it is still
        // being rolled out.
        waitUntil(() -> SVC.getDeployment(deployment, false).getStatus() != DeploymentStatus.IN_PROGRESS);
        SVC.setProfileForServers(Collections.singletonList(a), profile);
        // Gives the Logs tab a localhost.log with known text for P12 to download, and gives P11 a
        // context.xml that it deletes while the file is still listed.
        append(a, "logs/localhost.log", "localhost started\n");
        append(a, "conf/context.xml", "<Context/>");
    }

    /** Job P11: browse a server's files; open a folder, view a file, go up; a vanished file is reported. */
    @Test
    public void browsesServerFiles() throws Exception {
        openTab(a, "files");
        waitFor(cell("logs"));
        // Opens the conf folder; logging.properties is awaited first so that the click on
        // server.xml lands on the new listing.
        click(cell("conf"));
        waitFor(cell("logging.properties"));
        click(cell("server.xml"));
        WebElement text = waitFor(By.cssSelector("#FILE_VIEW_WINDOW_ID textarea"));
        // The viewer puts the file into a textarea, so its text is read from the value attribute
        // and not from getText.
        assertTrue(text.getAttribute("value").contains("<!-- Server t4a-" + N));
        waitForText("t4a-" + N + ": /conf/server.xml");
        click(By.cssSelector("#FILE_VIEW_WINDOW_ID .x-tool-close"));
        // The file is deleted on disk after the listing has been shown, so context.xml is still
        // listed and clicking it must report that the file is missing.
        Files.delete(home(a).resolve("conf/context.xml"));
        click(cell("context.xml"));
        waitForText("No such file: conf/context.xml");
        // Up returns to the folder above conf, where server.xml is not listed, which the zero
        // count confirms.
        click("Up");
        waitFor(cell("logs"));
        assertEquals(0, all(cell("server.xml")).size());
    }

    /** Job P12: list logs, download one by its icon; follow one: stop/start tailing, clear, download; back to the list. */
    @Test
    public void readsAndTailsLog() throws Exception {
        // Takes the first file in the server's logs folder whose name starts with "catalina."; if
        // there is none, the index throws before the browser is touched.
        String catalina = home(a).resolve("logs").toFile().list((f, n) -> n.startsWith("catalina."))[0];
        File dir = Files.createTempDirectory("t4dl").toFile();
        Map<String, Object> p = new HashMap<>();
        p.put("behavior", "allow");
        // Page.setDownloadBehavior, sent through the DevTools protocol, makes Chrome save
        // downloads into the temporary folder without asking, so downloaded() can read them there
        // by name.
        p.put("downloadPath", dir.getAbsolutePath());
        openTab(a, "logs");
        ((ChromeDriver) driver).executeCdpCommand("Page.setDownloadBehavior", p);
        // column(..., 2) is the third cell of the localhost.log row, and its img is the download
        // icon.
        click(new ByChained(column("/logs/localhost.log", 2), By.tagName("img")));
        assertTrue(downloaded(new File(dir, "localhost.log")).contains("localhost started"));
        click(cell("/logs/" + catalina));
        // The follow view shows the log's full path on disk, built here from the same home folder.
        waitForText(home(a).resolve("logs/" + catalina).toString());
        // Waits for a line the log already holds before appending, so the tail is known to be
        // running when "first tail line" is written.
        waitUntilLog("registered with agent");
        append(a, "logs/" + catalina, "first tail line\n");
        waitUntilLog("first tail line");
        click("Stop Tailing");
        append(a, "logs/" + catalina, "while stopped\n");
        // A fixed four-second pause gives a tail that is still polling time to pick up the line;
        // after that the line must still be missing.
        Thread.sleep(1000 * 4);
        assertFalse(log().contains("while stopped"));
        click("Start Tailing");
        waitUntilLog("while stopped");
        click("Clear Buffer");
        // Clearing empties the textarea at once, so the check is made without waiting.
        assertEquals("", log());
        append(a, "logs/" + catalina, "after clear\n");
        waitUntilLog("after clear");
        // After a clear, lines written later still arrive, and the cleared lines are not fetched
        // again.
        assertFalse(log().contains("while stopped"));
        click("Download");
        assertTrue(downloaded(new File(dir, catalina)).contains("after clear"));
        tab("Logs");
        waitFor(cell("/logs/localhost.log"));
        // Going back through the Logs tab removes the logData textarea of the follow view.
        assertEquals(0, all(By.name("logData")).size());
    }

    /**
     * Job P13: list threads, filter them, open a stack trace; a row without execution point opens nothing; the
     * refresh interval is dragged with the mouse.
     */
    @Test
    public void listsThreadsAndShowsStackTrace() {
        openTab(a, "threads");
        waitFor(cell("Reference Handler"));
        waitFor(cell("Finalizer"));
        // The thumb dragged to the far left reaches 10 s, and the list is re-queried every 10 s from then on.
        js("window.intervals = []; var si = window.setInterval; window.setInterval = function(f, d) {"
            + " window.intervals.push(d); return si.apply(window, arguments); };");
        // The setInterval wrapper above has to be installed before the drag so that the delay of
        // the timer started by the drag is recorded; dragging 150 px left moves the thumb to its
        // lowest value.
        new Actions(driver).clickAndHold(waitFor(By.cssSelector(".x-slider-thumb"))).moveByOffset(-150, 0).release()
            .perform();
        // The last recorded delay belongs to the newest timer; Selenium returns JavaScript
        // integers as Long, hence 10000L.
        assertEquals(10000L, js("return window.intervals[window.intervals.length - 1]"));
        filter("Signal Dispatcher");
        waitUntilGone("Reference Handler");
        // Column index 4 is the fifth cell, the execution point; for Signal Dispatcher this click
        // should open nothing.
        click(column("Signal Dispatcher", 4));
        filter("Finalizer");
        waitUntilGone("Signal Dispatcher");
        // Checked only after the Finalizer filter has redrawn the grid, which gives a stack-trace
        // window that the earlier click might have opened time to appear.
        assertEquals(0, all(byText("Stack Trace")).size());
        click(column("Finalizer", 4));
        waitForText("Stack Trace");
        waitForText("at java.lang.ref.Finalizer$FinalizerThread.run (Finalizer.java:");
    }

    /** Job P14: kill a thread after confirming; killing a thread that ended shows the failure. */
    @Test
    public void killsThread() throws Exception {
        // Both threads run in the test's own JVM and carry N in their names; the test expects them
        // in the server's thread list.
        Thread victim = sleeper("t4-victim-" + N);
        Thread gone = sleeper("t4-gone-" + N);
        openTab(a, "threads");
        filter("t4-");
        // Finalizer disappearing shows that the "t4-" filter has been applied before the kill icon
        // is clicked.
        gone(cell("Finalizer"));
        kill("t4-victim-" + N);
        waitForText("Are you sure you want to kill the selected thread?");
        button("Yes");
        waitUntilGone("t4-victim-" + N);
        gone.interrupt();
        // The thread is interrupted and joined before it is killed, so the console must answer
        // that it is no longer running; the message is built from its Thread id.
        gone.join();
        kill("t4-gone-" + N);
        button("Yes");
        waitForText("Could not kill thread: Thread " + gone.getId() + " is no longer running.");
        // Interrupting the victim ends its ten-minute sleep in case the kill did not end it.
        victim.interrupt();
    }

    /** Job P15: the Status and Connectors pages of a server, fetched for that server. */
    @Test
    public void showsStatusAndConnectors() {
        openTab(a, "status");
        waitForText("Status of t4a-" + N);
        waitForText("Live threads");
        tab("Connectors");
        waitForText("Connectors of t4a-" + N);
        // 18081 is the port of a's agent URL from registerServers.
        waitForText("18081");
        // The route changes to the Connectors sub-page of server a.
        assertEquals("server/" + a + "/connectors", token());
        openTab(d, "status");
        waitForText("Status of t4d-" + N);
        // After switching to d, no heading for a may remain, which shows the page was fetched for
        // d.
        assertEquals(0, all(byText("Status of t4a-")).size());
    }

    /** Job P16: browse the MBeans by domain and read an MBean's attributes. */
    @Test
    public void browsesJmx() {
        openTab(a, "jmx");
        waitForText("JMImplementation");
        click("java.lang");
        click("type=Runtime");
        waitForText("java.lang:type=Runtime");
        waitFor(cell("VmName"));
        click("type=Threading");
        waitFor(cell("ThreadCount"));
        // Selecting Threading replaces the attribute grid, so Runtime's VmName row must be gone.
        assertEquals(0, all(cell("VmName")).size());
    }

    /** Job P17: the settings overview with groups, profile and [more] variables; a vanished server. */
    @Test
    public void viewsSettings() throws Exception {
        openTab(a, "settings");
        waitForText("Settings Overview");
        assertEquals("t4a-" + N, waitFor(By.id("SERVER_SETTINGS_NAME_ID")).getText());
        assertEquals("http://127.0.0.1:18081/agent-" + N, waitFor(By.id("SERVER_SETTINGS_URL_AGENT_ID")).getText());
        // The group link points at the group's route by id, the profile link at the profile's.
        assertTrue(link("t4g1-" + N).getAttribute("href").endsWith("#servers/" + group1));
        assertTrue(link("t4prof-" + N).getAttribute("href").endsWith("#server-profiles/" + profile));
        // CATALINA_HOME is among the extra variables, which stay hidden until [more] is clicked.
        assertEquals(0, all(byText("CATALINA_HOME")).size());
        click("[more]");
        waitForText("CATALINA_HOME");
        click("[less]");
        waitUntilGone("CATALINA_HOME");
        openTab(c, "settings");
        waitForText("None");
        // c is unregistered through the service while its settings page is open, so the next
        // action in the page meets a server that no longer exists.
        SVC.unregisterServers(Collections.singletonList(c));
        click("Edit Server Info");
        waitForText("The specified server does not exist.");
        // After the error, the console has to fall back to the servers/all route within ten
        // seconds.
        new WebDriverWait(driver, Duration.ofSeconds(10)).until(x -> token().equals("servers/all"));
        // Another server opened next shows its own page, and no call for the vanished one goes out.
        recordRpcs();
        // Clicks a's node in the server tree by its exact text.
        click(By.xpath("//*[@id='SERVER_PANEL_TREE_ID']//*[text()='t4a-" + N + "']"));
        waitForText("Server Details: t4a-" + N);
        assertEquals("server/" + a, token());
        // c's id must not appear between pipe characters in any call recorded after recordRpcs.
        assertFalse(rpcs().contains("|" + c + "|"));
    }

    /**
     * Job P18: edit name, agent URL, profile and groups; a blank name or agent URL is refused, a taken name
     * fails; "Yes" puts the deployments of a joined group on the server.
     */
    @Test
    public void editsServerInfo() {
        openTab(b, "settings");
        click("Edit Server Info");
        WebElement name = waitFor(By.cssSelector("#SERVER_SETTINGS_EDIT_NAME_ID input"));
        name.clear();
        click(By.id("SERVER_SETTINGS_BUTTON_SAVE_ID"));
        // The field gains the x-form-invalid class because a blank name is refused before saving.
        waitFor(By.cssSelector("#SERVER_SETTINGS_EDIT_NAME_ID input.x-form-invalid"));
        // The route is unchanged, so the refused save did not leave the settings page.
        assertEquals("server/" + b + "/settings", token());
        // a's name is already taken, so this save has to fail on the server side.
        name.sendKeys("t4a-" + N);
        click(By.id("SERVER_SETTINGS_BUTTON_SAVE_ID"));
        waitForText("Error saving server settings.");
        name.clear();
        name.sendKeys("t4b2-" + N);
        WebElement url = waitFor(By.cssSelector("#SERVER_SETTINGS_EDIT_URL_AGENT_ID input"));
        url.clear();
        click(By.id("SERVER_SETTINGS_BUTTON_SAVE_ID"));
        waitFor(By.cssSelector("#SERVER_SETTINGS_EDIT_URL_AGENT_ID input.x-form-invalid"));
        assertEquals("server/" + b + "/settings", token());
        // A new agent port, read back after saving from the settings overview.
        url.sendKeys("http://127.0.0.1:18092/agent-" + N);
        pick("SERVER_SETTINGS_PROFILE_COMBO", "t4prof-" + N);
        pick("SERVER_SETTINGS_GROUPS_COMBO", "t4g1-" + N);
        click(By.id("SERVER_SETTINGS_GROUPS_BUTTON_ADD_ID"));
        pick("SERVER_SETTINGS_GROUPS_COMBO", "t4g2-" + N);
        click(By.id("SERVER_SETTINGS_GROUPS_BUTTON_ADD_ID"));
        // The img in the second cell of the t4g1 row removes that group from the edited list
        // before saving.
        click(new ByChained(column("t4g1-" + N, 1), By.tagName("img")));
        gone(cell("t4g1-" + N));
        click(By.id("SERVER_SETTINGS_BUTTON_SAVE_ID"));
        // "Yes" answers the question that follows the save; according to the job comment, it puts
        // group2's deployment on b.
        button("Yes");
        waitForText("Server Settings Saved.");
        waitForText("Server Details: t4b2-" + N);
        // The route still carries b's id even though its name changed.
        assertEquals("server/" + b, token());
        tab("Settings");
        assertEquals("http://127.0.0.1:18092/agent-" + N, waitFor(By.id("SERVER_SETTINGS_URL_AGENT_ID")).getText());
        link("t4g2-" + N);
        link("t4prof-" + N);
        // t4g1 was removed before saving, so no link to it may remain.
        assertEquals(0, all(By.xpath("//a[text()='t4g1-" + N + "']")).size());
        // Waits until the service lists a web application with context "/t4app" + N on b, which
        // comes from group2's deployment.
        waitUntil(() -> SVC.listWebApplications(b, false).stream().anyMatch(w -> ("/t4app" + N).equals(w.getContext())));
    }

    /** Job P19: add variables (typed and an agent's), edit one, delete one, save; a repeated name is refused. */
    @Test
    public void editsEnvironmentVariables() throws Exception {
        openTab(d, "settings");
        click("Edit Server Info");
        addVariable("T4_ONE", "one");
        addVariable("T4_TWO", "two");
        WebElement nameField = waitFor(By.cssSelector("#SERVER_SETTINGS_ENVIRONMENT_COMBO_ID input"));
        // A partial name opens the combo's suggestion list, from which CATALINA_HOME is then
        // picked.
        nameField.sendKeys("CATALINA_HO");
        click(By.xpath("//*[@id='SERVER_SETTINGS_ENVIRONMENT_COMBO_LIST_ID']//*[text()='CATALINA_HOME']"));
        // Picking a suggested variable fills the value field with the value the agent reports,
        // here d's home folder.
        assertEquals(home(d).toString(), valueField().getAttribute("value"));
        click(ADD_VARIABLE);
        waitFor(cell("CATALINA_HOME"));
        // T4_ONE is already in the list, so adding it again is refused with the error awaited
        // next.
        addVariable("T4_ONE", "again");
        waitForText("Error: There is already a setting for environment variable T4_ONE");
        // The delete icon inside the T4_TWO row, which is found through its name cell.
        click(new ByChained(row("T4_TWO"), By.id("SERVER_SETTINGS_ENVIRONMENT_ICON_DELETE_ID")));
        gone(cell("T4_TWO"));
        // The second cell of the T4_ONE row holds its value; clicking it opens an inline editor.
        click(column("T4_ONE", 1));
        // Ctrl+A selects the old value so that "uno" replaces it, and Enter commits the edit.
        waitFor(By.cssSelector(".x-editor input")).sendKeys(Keys.chord(Keys.CONTROL, "a"), "uno", Keys.ENTER);
        waitFor(cell("uno"));
        click(By.id("SERVER_SETTINGS_BUTTON_SAVE_ID"));
        waitForText("Server Settings Saved.");
        tab("Settings");
        waitForText("T4_ONE");
        waitForText("uno");
        // The CATALINA_HOME entry picked from the agent is saved with d's home path.
        waitForText(home(d).toString());
        assertEquals(0, all(byText("T4_TWO")).size());
    }

    // ---- helpers

    private static void openTab(String serverId, String tab) {
        // The reloaded route takes the form server/<id>/<tab>, for example server/<id>/logs.
        reload("server/" + serverId + "/" + tab);
        // The active tab's id ends with the tab name, first letter upper-cased: "logs" gives
        // "__SERVER_TAB_PREFIX-Logs". tab must not be empty, or substring throws.
        waitFor(By.cssSelector("li.x-tab-strip-active[id$='__SERVER_TAB_PREFIX-" + tab.substring(0, 1).toUpperCase()
            + tab.substring(1) + "']"));
    }

    private static void tab(String label) {
        // Matches a tab strip label by its whole whitespace-normalised text.
        click(By.xpath("//span[contains(@class,'x-tab-strip-text')][normalize-space(.)='" + label + "']"));
    }

    private static void button(String text) {
        // Matches a button by its whole whitespace-normalised text.
        click(By.xpath("//button[normalize-space(.)='" + text + "']"));
    }

    private static By column(String rowText, int index) {
        // XPath counts cells from 1, so index is shifted by one: column("T4_ONE", 1) selects td[2]
        // of the row holding that cell.
        return new ByChained(cell(rowText), By.xpath("./ancestor::tr[1]/td[" + (index + 1) + "]"));
    }

    /** The server's folder, as its agent reports it. */
    private static java.nio.file.Path home(String serverId) throws Exception {
        // Reads CATALINA_HOME from the variables the service reports for the server; the tests
        // treat that folder as local disk.
        return new File(SVC.getEnvironmentVariables(serverId).get("CATALINA_HOME")).toPath();
    }

    /** Appends to a file of the server's folder. */
    private static void append(String serverId, String path, String text) throws Exception {
        java.nio.file.Path p = home(serverId).resolve(path);
        // Creates missing parent folders so a file can be written into a folder that does not
        // exist yet.
        Files.createDirectories(p.getParent());
        // CREATE with APPEND makes the file if it is missing and otherwise adds to its end.
        Files.write(p, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void gone(By by) {
        // Waits up to 20 seconds; invisibilityOfElementLocated also holds once the element is
        // absent, not just hidden.
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(ExpectedConditions.invisibilityOfElementLocated(by));
    }

    private static String downloaded(File file) throws Exception {
        // File.length() is 0 while the file does not exist, so this waits up to 20 seconds for the
        // download to appear with content.
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(x -> file.length() > 0);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String log() {
        // Reads the value property of the logData textarea through JavaScript, which holds the
        // text the tail has added so far.
        return (String) js("return arguments[0].value", waitFor(By.name("logData")));
    }

    private static void waitUntilLog(String text) {
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(x -> log().contains(text));
    }

    /** A grid cell holding exactly that text, or ending with it when it starts with "/". */
    private static By cell(String text) {
        // A text starting with "/" is matched as a suffix; for "/logs/localhost.log", which has 19
        // characters, the predicate becomes substring(s, string-length(s) - 18). A cell
        // "/opt/x/logs/localhost.log" of 25 characters starts at character 7 and yields the last
        // 19 characters.
        return By.xpath("//td[contains(@class,'x-grid3-cell')][" + (text.startsWith("/")
            ? "substring(normalize-space(.), string-length(normalize-space(.)) - " + (text.length() - 1) + ")='" + text + "'"
            : "normalize-space(.)='" + text + "'") + "]");
    }

    private static By row(String cellText) {
        // The nearest tr enclosing that cell.
        return new ByChained(cell(cellText), By.xpath("./ancestor::tr[1]"));
    }

    private static WebElement link(String text) {
        // Waits for an anchor whose own text equals the given text exactly.
        return waitFor(By.xpath("//a[text()='" + text + "']"));
    }

    private static void filter(String text) {
        // The field is cleared first, so each call replaces the previous filter instead of adding
        // to it.
        WebElement f = waitFor(By.cssSelector(".x-toolbar input"));
        f.clear();
        f.sendKeys(text);
    }

    private static void kill(String threadName) {
        // The img in the second cell of the thread's row is the kill icon.
        click(new ByChained(column(threadName, 1), By.tagName("img")));
    }

    private static Thread sleeper(String name) {
        // Sleeps for 600,000 ms, ten minutes; an interrupt ends the thread early.
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(600000);
            } catch (InterruptedException e) {
                // ends
            }
        }, name);
        // A daemon thread does not keep the JVM running if it is never interrupted.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Opens the combo with that id prefix and picks the item. */
    private static void pick(String comboId, String item) {
        // The prefix names two elements: "SERVER_SETTINGS_PROFILE_COMBO" gives the trigger under
        // #SERVER_SETTINGS_PROFILE_COMBO_ID and the list SERVER_SETTINGS_PROFILE_COMBO_LIST_ID.
        click(By.cssSelector("#" + comboId + "_ID .x-form-trigger"));
        click(By.xpath("//*[@id='" + comboId + "_LIST_ID']//*[text()='" + item + "']"));
    }

    private static WebElement valueField() {
        // The input in the table cell right after the cell that holds the name combo.
        return waitFor(By.xpath("//*[@id='SERVER_SETTINGS_ENVIRONMENT_COMBO_ID']/ancestor::td[1]/following-sibling::td[1]//input"));
    }

    private static void addVariable(String name, String value) {
        WebElement n = waitFor(By.cssSelector("#SERVER_SETTINGS_ENVIRONMENT_COMBO_ID input"));
        // Both fields are cleared first so that text from an earlier entry is not joined to the
        // new one.
        n.clear();
        n.sendKeys(name);
        WebElement v = valueField();
        v.clear();
        v.sendKeys(value);
        click(ADD_VARIABLE);
    }
}
