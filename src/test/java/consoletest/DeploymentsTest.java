package consoletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.garletia.console.security.UserGroup;
import com.garletia.tcat.dto.ApplicationRef;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.pagefactory.ByChained;
import org.openqa.selenium.support.ui.WebDriverWait;

import standin.GroupServiceImpl;
import standin.RegistryServiceImpl;
import standin.TcatServiceImpl;

/** Jobs E1-E9: the deployments list, a deployment's page, its history, and the webapps it carries. */
public class DeploymentsTest extends ConsoleTest {

    /**
     * nanoTime modulo 1000000 written in base 36 gives at most four digits or lowercase letters,
     * e.g. 999999 becomes "lflr".
     */
    private static final String N = Long.toString(System.nanoTime() % 1000000, 36);
    /**
     * One service instance used for setup and for reading results back.
     */
    private static final TcatServiceImpl TCAT = new TcatServiceImpl();
    /**
     * Server ids, set in setUp and used as deployment targets.
     */
    private static String serverA;
    private static String serverB;

    /** Two servers; in the repository a webapp "dwebN" with versions 1.0 and 2.0, and "nowarN" without a file. */
    @BeforeClass
    public static void setUp() throws Exception {
        open("");
        serverA = TCAT.register("dep-a-" + N, "http://dep" + N + ".local:1/agent", null);
        serverB = TCAT.register("dep-b-" + N, "http://dep" + N + ".local:2/agent", null);
        // Version 1.0 is what save deploys; 2.0 serves E7 and E8 as a second version to switch to.
        artifact("dweb" + N, "1.0");
        artifact("dweb" + N, "2.0");
        // Null properties leave this item without a stored WAR, so deploying it fails and gives E6
        // and E7 their failed version.
        new RegistryServiceImpl().addVersionedItem("/Applications", "nowar" + N, "1.0", null, "artifact",
            "artifactVersion", null, null);
    }

    /** Job E1: the accordion filters the list by status, the search box by text; name and status lead on. */
    @Test
    public void listFiltersByStatusAndTextAndLinksToPages() throws Exception {
        // a is deployed to one server, while b is only saved, with both servers.
        String a = save("e1a" + N, true, serverA);
        String b = save("e1b" + N, false, serverA, serverB);
        // Waiting for the deploy first means the list shows a's final status.
        settle(a, "DEPLOY");
        reload("deployments/");
        waitForText("e1a" + N);
        // The servers column joins the server names with ", ".
        waitForText("dep-a-" + N + ", dep-b-" + N);
        // The accordion sets a status filter in the history token.
        click("Deployed");
        assertEquals("deployments/status:deployed", token());
        waitForText("e1a" + N);
        waitUntilGone("e1b" + N);
        click("Undeployed");
        waitForText("e1b" + N);
        waitUntilGone("e1a" + N);
        click("All");
        waitForText("e1a" + N);
        // The mixed-case "e1B" still keeps e1b, which is clicked next, so the search ignores case.
        retype(shown("input", "Search"), "e1B");
        waitUntilGone("e1a" + N);
        click("e1b" + N);
        assertEquals("deployment/" + b, token());
        waitForText("Last action:");
        reload("deployments/");
        // The status cell of a's row leads to the report of its latest version.
        click(cell("e1a" + N, "SUCCESSFUL"));
        assertEquals("deployment/" + a + "/report/" + TCAT.getDeployment(a, false).getLatest().getId(), token());
    }

    /** Job E2: checked deployments are deployed, redeployed and undeployed; rows show in progress. */
    @Test
    public void deploysRedeploysAndUndeploysCheckedRows() throws Exception {
        String a = save("e2a" + N, false, serverA);
        String b = save("e2b" + N, false, serverB);
        reload("deployments/");
        // Deploy stays disabled until a row is checked.
        WebElement deploy = waitFor(By.xpath("//button[.='Deploy']"));
        assertFalse(deploy.isEnabled());
        check("e2a" + N);
        check("e2b" + N);
        // One click deploys both checked rows.
        deploy.click();
        waitForText("Deployment in progress...");
        waitFor(cell("e2a" + N, "IN_PROGRESS"));
        waitFor(cell("e2b" + N, "IN_PROGRESS"));
        settle(a, "DEPLOY");
        settle(b, "DEPLOY");
        // Each server runs only the context of its own deployment.
        assertEquals("[/e2a" + N + "]", contexts(serverA, "e2"));
        assertEquals("[/e2b" + N + "]", contexts(serverB, "e2"));
        // The rows stay checked, so Redeploy and Undeploy act on both again.
        pressButton("Redeploy");
        waitForText("Redeployment in progress...");
        settle(a, "REDEPLOY");
        settle(b, "REDEPLOY");
        pressButton("Undeploy");
        waitForText("Undeployment in progress...");
        settle(a, "UNDEPLOY");
        settle(b, "UNDEPLOY");
        assertEquals("[] []", contexts(serverA, "e2") + " " + contexts(serverB, "e2"));
    }

    /** Job E3: checked deployments go after a confirm; deleting one that is gone names the cause. */
    @Test
    public void deletesCheckedRowsAndReportsFailure() throws Exception {
        save("e3a" + N, false, serverA);
        save("e3b" + N, false, serverA);
        save("e3c" + N, false, serverA);
        String d = save("e3d" + N, false, serverA);
        reload("deployments/");
        check("e3a" + N);
        check("e3c" + N);
        pressButton("Delete");
        pressButton("Yes");
        waitForText("Deployments are being deleted...");
        waitUntilGone("e3a" + N);
        waitUntilGone("e3c" + N);
        waitForText("e3b" + N);
        // Up to 500 matches for "e3", narrowed to this run's suffix: b and d remain.
        assertEquals(2, TCAT.searchDeployments("e3", 0, 500).getData().stream().filter(x -> x.getName().endsWith(N))
            .count());
        check("e3d" + N);
        // d is removed on the server after it was checked, so the console's delete meets a missing
        // deployment and names that error.
        TCAT.deleteDeployment(d);
        pressButton("Delete");
        pressButton("Yes");
        waitForText("Error deleting deployments: The specified deployment does not exist.");
    }

    /** Job E4: a new deployment needs a name; with a webapp and two servers, Deploy saves and deploys it. */
    @Test
    public void createsAndDeploysNewDeployment() throws Exception {
        reload("deployments/");
        pressButton("New Deployment");
        assertEquals("deployment/new", token());
        // Deploy on the empty form is refused for the missing name.
        pressButton("Deploy");
        tip("Please provide a name for this deployment.");
        // Found by its placeholder, which the suggest box shows as its value.
        WebElement servers = shown("input", "Select a server...");
        // The same box takes several servers, one pick each.
        pick(servers, "dep-a-" + N);
        pick(servers, "dep-b-" + N);
        pressButton("Add From Repository");
        pick(shown("input", "Start typing..."), "/Applications/dweb" + N);
        pressButton("Ok");
        // The name field is still marked invalid from the first Deploy, which makes it findable by
        // that class.
        retype(waitFor(By.cssSelector("input.x-form-invalid")), "e4" + N);
        pressButton("Deploy");
        // After the save, the token moves from deployment/new to deployment/<id>.
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(d -> !token().equals("deployment/new"));
        String id = token().substring("deployment/".length());
        settle(id, "DEPLOY");
        Deployment d = TCAT.getDeployment(id, false);
        // Name, last action, status and server names are compared as one string, so a failure
        // shows every value at once.
        assertEquals("e4" + N + " DEPLOY SUCCESSFUL [dep-a-" + N + ", dep-b-" + N + "]",
            d.getName() + " " + d.getLastAction() + " " + d.getStatus() + " " + d.getLatest().getServerNames());
        // The added webapp runs at the context made from its item name.
        assertEquals("[/dweb" + N + "]", contexts(serverB, "dweb"));
        waitForText("Deployment: e4" + N);
    }

    /** Job E5: a deployment's page saves a new server list, deploys, redeploys and undeploys; no server, no undeploy. */
    @Test
    public void editsDeploymentAndActsOnIt() throws Exception {
        String id = save("e5" + N, false, serverA);
        open("deployment/" + id);
        waitForText("Deployment: e5" + N);
        // A deployment that has never been acted on shows "None".
        assertEquals("None", lastAction());
        pick(shown("input", "Select a server..."), "dep-b-" + N);
        pressButton("Save");
        waitForText("Deployment was saved.");
        Deployment d = TCAT.getDeployment(id, true);
        // Saving the changed server list adds a second version.
        assertEquals(2, d.getVersionsWithActions().size());
        assertEquals("[dep-a-" + N + ", dep-b-" + N + "]", d.getLatest().getServerNames().toString());
        pressButton("Deploy");
        waitForLastAction("Deploy");
        waitForText("SUCCESSFUL");
        assertEquals("[/e5" + N + "]", contexts(serverB, "e5"));
        pressButton("Redeploy");
        waitForLastAction("Redeploy");
        waitForText("SUCCESSFUL");
        pressButton("Undeploy");
        waitForText("Undeployment in progress.");
        waitForLastAction("Undeploy");
        waitForText("SUCCESSFUL");
        assertEquals("[]", contexts(serverB, "e5"));
        // The image in each server row removes that server, so the Undeploy below has no server
        // left.
        click(new ByChained(row("dep-a-" + N), By.tagName("img")));
        click(new ByChained(row("dep-b-" + N), By.tagName("img")));
        pressButton("Undeploy");
        tip("Please provide at least one server for this undeployment.");
    }

    /** Job E5 without DEPLOYMENT_MODIFY: a webapp row is clicked and the deployment deployed, without errors. */
    @Test
    public void deploysWithoutModifyPermission() throws Exception {
        String id = save("e5m" + N, false, serverA);
        // The first group is taken as the one holding DEPLOYMENT_MODIFY; its full permission list
        // is copied, so the finally block can give it back for later tests.
        UserGroup admins = new GroupServiceImpl().getGroups().get(0);
        List<String> all = new ArrayList<>(admins.getPermissions());
        try {
            List<String> fewer = new ArrayList<>(all);
            fewer.remove("DEPLOYMENT_MODIFY");
            admins.setPermissions(fewer);
            new GroupServiceImpl().saveGroup(admins);
            reload("deployment/" + id);
            waitForText("Deployment: e5m" + N);
            // Collects script errors raised in the window of the frame with id "tcat" into
            // window.errs of the top page.
            js("window.errs = []; document.getElementById('tcat').contentWindow.onerror = function(m) { window.errs.push(m); };");
            // Clicks the version cell of the webapp row, which the page offers even without modify
            // rights.
            click(cell("/e5m" + N, "1.0"));
            pressButton("Deploy");
            settle(id, "DEPLOY");
            waitForLastAction("Deploy");
            assertEquals("[]", String.valueOf(js("return window.errs")));
        } finally {
            admins.setPermissions(all);
            new GroupServiceImpl().saveGroup(admins);
            reload("deployments/");
        }
    }

    /** Job E6: the history lists versions newest first; a failed one expands to its report lines. */
    @Test
    public void historyShowsVersionsAndFailureReport() throws Exception {
        String id = save("e6" + N, true, serverA);
        settle(id, "DEPLOY");
        Deployment d = TCAT.getDeployment(id, false);
        // The new latest version points at the item without a WAR, so deploying it fails.
        d.setLatest(version("nowar" + N + "/1.0", "/e6" + N, serverA));
        TCAT.saveDeployment(d, true);
        settle(id, "DEPLOY");
        // Opens the report of that failed latest version.
        open("deployment/" + id + "/report/" + d.getLatest().getId());
        waitForText("Deployment: e6" + N);
        js("window.errs = []; document.getElementById('tcat').contentWindow.onerror = function(m) { window.errs.push(m); };");
        // Start of the wait that must cover one 5-s refresh of the page.
        long start = System.currentTimeMillis();
        click(row("FAILED"));
        waitForText("dep-a-" + N + ": nowar" + N + " [1.0]: No WAR file is stored at /Applications/nowar" + N + "/1.0");
        List<WebElement> rows = all(By.cssSelector(".x-grid3-row"));
        // Newest first: row 0 is the failed version, row 1 the earlier successful one.
        assertTrue(rows.get(0).getText().contains("nowar" + N) && rows.get(1).getText().contains("SUCCESSFUL"));
        // The page's 5-s refresh must not fail while only the history has been shown.
        Thread.sleep(Math.max(0, 5500 - (System.currentTimeMillis() - start)));
        assertEquals("[]", String.valueOf(js("return window.errs")));
        // A click on the Date header sorts the history oldest first.
        click(By.xpath("//div[contains(@class, 'x-grid3-hd-inner')][normalize-space(.)='Date']"));
        // Sorting redraws the grid, so stale rows are read again.
        new WebDriverWait(driver, Duration.ofSeconds(20)).ignoring(StaleElementReferenceException.class)
            .until(x -> all(By.cssSelector(".x-grid3-row")).get(0).getText().contains("SUCCESSFUL"));
        click("Deployment Details");
        assertEquals("deployment/" + id + "/details", token());
        assertEquals("Deploy", lastAction());
    }

    /** Job E7: an earlier version is restored after a confirm; the latest and failed versions offer no restore. */
    @Test
    public void restoresEarlierVersion() throws Exception {
        // Versions: 1 saves dweb 1.0, 2 deploys the WAR-less item and fails, 3 saves dweb 2.0
        // without deploying, and the restore adds a fourth.
        String id = save("e7" + N, false, serverA);
        Deployment d = TCAT.getDeployment(id, false);
        d.setLatest(version("nowar" + N + "/1.0", "/e7" + N, serverA));
        TCAT.saveDeployment(d, true);
        settle(id, "DEPLOY");
        d.setLatest(version("dweb" + N + "/2.0", "/e7" + N, serverA));
        TCAT.saveDeployment(d, false);
        open("deployment/" + id + "/report");
        waitForText("Deployment: e7" + N);
        // Expands the failed version to see its icons.
        click(new ByChained(row("FAILED"), By.tagName("img")));
        // Only version 1 offers a restore, because version 3 is the latest and version 2 failed.
        assertEquals(1, all(By.cssSelector("img[title='Restore this Deployment']")).size());
        waitFor(By.cssSelector("img[title='Restore this Deployment']")).click();
        waitForText("Are you sure you want to restore this deployment?");
        pressButton("Yes");
        waitForText("Restore was successful.");
        assertEquals("deployment/" + id, token());
        d = TCAT.getDeployment(id, true);
        // The restore adds version 4 and brings back webapp version 1.0.
        assertEquals("4 1.0", d.getVersionsWithActions().size() + " " + d.getLatest().getApplications().get(0).getVersion());
        waitForText("Last action:");
    }

    /** Job E8: a webapp is added from the repository (not without one); a row's name, version and context change. */
    @Test
    public void addsWebappFromRepositoryAndEditsRow() throws Exception {
        String id = save("e8" + N, false, serverA);
        open("deployment/" + id);
        waitForText("Deployment: e8" + N);
        pressButton("Add From Repository");
        // Ok with nothing picked marks the box invalid and keeps the dialog open.
        pressButton("Ok");
        assertTrue(shown("input", "Start typing...").getAttribute("class").contains("x-form-invalid"));
        pick(shown("input", "Start typing..."), "/Applications/nowar" + N);
        pressButton("Ok");
        waitUntilGone("Add Web Application From Repository");
        // The name cell of the new row opens an editor in which another repository item is picked.
        click(cell("nowar" + N, "nowar" + N));
        pick(shown(".x-grid3 input", null), "/Applications/dweb" + N);
        // A click outside the grid, on its title, ends the edit.
        click("Web Applications");
        // The row is still found by its context, which has not changed yet.
        click(cell("/nowar" + N, "1.0"));
        shown(".x-grid3 input", null).click();
        waitFor(By.xpath("//div[contains(@class, 'x-combo-list-item')][normalize-space(.)='2.0']")).click();
        click("Web Applications");
        click(cell("/nowar" + N, "/nowar" + N));
        // Ctrl+A selects the old context, typing replaces it, and Enter commits the edit.
        shown(".x-grid3 input", null).sendKeys(Keys.chord(Keys.CONTROL, "a"), "shop" + N, Keys.ENTER);
        pressButton("Save");
        waitForText("Deployment was saved.");
        List<String> apps = new ArrayList<>();
        for (ApplicationRef a : TCAT.getDeployment(id, false).getLatest().getApplications()) {
            apps.add(a.getName() + " " + a.getPath() + " " + a.getContextPath());
        }
        // The original row keeps dweb 1.0 at /e8N; the added row now holds dweb 2.0 at /shopN.
        assertEquals("[dweb" + N + " /Applications/dweb" + N + "/1.0 /e8" + N + ", dweb" + N + " /Applications/dweb" + N
            + "/2.0 /shop" + N + "]", apps.toString());
    }

    /** Job E9: WARs are uploaded as new webapps and as a row's new version; wrong input is named. */
    @Test
    public void uploadsWarsAndNamesMistakes() throws Exception {
        String id = save("e9" + N, false, serverA);
        open("deployment/" + id);
        waitForText("Deployment: e9" + N);
        pressButton("Upload New Webapp");
        // A file without the .war ending is refused in the browser.
        waitFor(By.name("file")).sendKeys(war("e9app" + N + ".txt").getAbsolutePath());
        pressButton("Add");
        tip("Only WAR files can be used for deployments");
        // An empty file is refused by the server: the form stays open and adds no webapp.
        File empty = new File(Files.createTempDirectory("war").toFile(), "e9empty" + N + ".war");
        Files.write(empty.toPath(), new byte[0]);
        waitFor(By.name("file")).sendKeys(empty.getAbsolutePath());
        pressButton("Add");
        waitForText("No file was uploaded.");
        // Without a workspace the upload goes to the default; the new row's context is the file
        // name without ".war".
        upload("e9app" + N + ".war", null, "1.0");
        waitFor(cell("e9app" + N + ".war", "/e9app" + N));
        pressButton("Upload New Webapp");
        // The same name in the same workspace is refused.
        upload("e9app" + N + ".war", null, "1.0");
        waitForText("An item with that name already exists.");
        upload("e9app" + N + ".war", "/NoSuch" + N, "2.0");
        waitForText("A workspace with that name could not be found.");
        pressButton("Close");
        // The row's upload icon opens the form with the item name already set in its artifact
        // field.
        click(new ByChained(row("dweb" + N), By.cssSelector("img[title^='Upload a new version']")));
        assertEquals("dweb" + N, waitFor(By.name("file")).findElement(By.xpath("//input[@name='artifact']"))
            .getAttribute("value"));
        upload("dweb" + N + ".war", null, "3.0");
        // The row now shows 3.0 and keeps its context /e9N.
        waitFor(cell("3.0", "/e9" + N));
        pressButton("Deploy");
        settle(id, "DEPLOY");
        // contexts sorts its list, so the TreeSet's sorted order gives the same text.
        assertEquals(new TreeSet<>(Arrays.asList("/e9" + N, "/e9app" + N)).toString(), contexts(serverA, "e9"));
        assertEquals("[/Applications/dweb" + N + "/3.0, /Applications/e9app" + N + ".war/1.0]", TCAT.getDeployment(id, false)
            .getLatest().getApplications().stream().map(ApplicationRef::getPath).sorted().collect(Collectors.toList()).toString());
    }

    /** In the open upload form: picks a new WAR, sets the advanced options given, and presses Add. */
    private static void upload(String file, String workspace, String version) throws Exception {
        waitFor(By.name("file")).sendKeys(war(file).getAbsolutePath());
        // The advanced options start folded; they are opened only when the version field is
        // hidden, since a second click would fold them again.
        if (!driver.findElement(By.name("artifactVersion")).isDisplayed()) {
            waitFor(By.xpath("//legend[.//text()[contains(., 'Advanced Options')]]//*[contains(@class, 'x-tool')]")).click();
        }
        // null keeps the form's default workspace.
        if (workspace != null) {
            retype(waitFor(By.name("workspacePath")), workspace);
        }
        retype(waitFor(By.name("artifactVersion")), version);
        pressButton("Add");
    }

    /** A WAR holding a WEB-INF/web.xml, written to a temporary file. */
    private static File war(String name) throws Exception {
        // A new temporary directory each call keeps the file name exactly as given, which the
        // upload form checks.
        File f = new File(Files.createTempDirectory("war").toFile(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write(("<web-app><display-name>" + name + "</display-name></web-app>").getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Uploads a WAR and adds it to /Applications as that version; answers the version's id. */
    private static String artifact(String name, String version) throws Exception {
        java.util.Map<String, Serializable> props = new java.util.HashMap<>();
        // The file id the upload form answers becomes the item's "artifact" property.
        props.put("artifact", uploadFile(Files.readAllBytes(war(name + ".war").toPath())));
        return new RegistryServiceImpl().addVersionedItem("/Applications", name, version, null, "artifact",
            "artifactVersion", null, props);
    }

    /** Saves (and with deploy, deploys) a deployment of dwebN 1.0 at "/" + name to the servers; answers its id. */
    private static String save(String name, boolean deploy, String... servers) throws Exception {
        Deployment d = new Deployment();
        d.setName(name);
        // Every saved deployment carries dweb 1.0 at the context "/" + name.
        d.setLatest(version("dweb" + N + "/1.0", "/" + name, servers));
        return TCAT.saveDeployment(d, deploy);
    }

    /** A version with that webapp version of /Applications ("name/version") at the context on the servers. */
    private static DeploymentVersion version(String app, String context, String... servers) throws Exception {
        String path = "/Applications/" + app;
        DeploymentVersion v = new DeploymentVersion();
        // From "dwebN/1.0" the name is everything before the first slash and the version
        // everything after the last; the id comes from the item at that path.
        v.setApplications(new ArrayList<>(Arrays.asList(new ApplicationRef(new RegistryServiceImpl().getItem(path)
            .getId(), app.replaceAll("/.*", ""), app.replaceAll(".*/", ""), path, context))));
        v.setServerIds(new ArrayList<>(Arrays.asList(servers)));
        return v;
    }

    /** Waits until the server has run that action on the deployment. */
    private static void settle(String id, String action) throws Exception {
        // state reads like "DEPLOY running" or "DEPLOY done"; a finished earlier action, such as
        // "DEPLOY done" while waiting for REDEPLOY, keeps the loop going.
        String state = "";
        // At most 200 polls 100 ms apart, the first at once, so about 20 s.
        for (int i = 0; i < 200 && !state.equals(action + " done"); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            Deployment d = TCAT.getDeployment(id, false);
            state = d.getLastAction() + (d.getStatus() == DeploymentStatus.IN_PROGRESS ? " running" : " done");
        }
        // On timeout the assertion shows the last state seen.
        assertEquals(action + " done", state);
    }

    /** The grid row showing that text. */
    private static By row(String text) {
        // Padding the class with spaces matches the exact class token x-grid3-row; the text may
        // sit anywhere inside the row.
        return By.xpath("//div[contains(concat(' ', @class, ' '), ' x-grid3-row ')][.//text()[contains(., '"
            + text + "')]]");
    }

    /** The element in that row whose own text holds the text. */
    private static By cell(String rowText, String text) {
        // ByChained searches inside the row, so the relative ".//" stays within it.
        return new ByChained(row(rowText), By.xpath(".//*[text()[contains(., '" + text + "')]]"));
    }

    private static String lastAction() {
        // The label text includes a trailing space, and the value sits in the next div after it.
        return waitFor(By.xpath("//*[text()='Last action: ']/following::div[1]")).getText();
    }

    private static void waitForLastAction(String text) {
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(d -> lastAction().equals(text));
    }

    private static void check(String text) {
        checkRow(row(text));
    }

    /** The contexts on the server that start with "/" + prefix. */
    private static String contexts(String serverId, String prefix) throws Exception {
        List<String> list = new ArrayList<>();
        for (com.garletia.tcat.dto.WebApplication w : TCAT.listWebApplications(serverId, false)) {
            // Only contexts beginning with "/" + prefix count, e.g. prefix "e2" keeps "/e2aX".
            if (w.getContext().startsWith("/" + prefix)) {
                list.add(w.getContext());
            }
        }
        Collections.sort(list);
        // Sorted and printed as a list, e.g. "[/e2aX]", or "[]" when none match.
        return list.toString();
    }

    /** The first shown element the selector finds, with that value if given (GXT shows empty text as the value). */
    private static WebElement shown(String css, String value) {
        // Stale elements are skipped while a grid redraws; null keeps the wait going until a shown
        // match appears.
        return new WebDriverWait(driver, Duration.ofSeconds(20)).ignoring(StaleElementReferenceException.class)
            .until(d -> d.findElements(By.cssSelector(css)).stream()
            .filter(e -> e.isDisplayed() && (value == null || value.equals(e.getAttribute("value")))).findFirst()
            .orElse(null));
    }

    /** Points at the visible invalid-field icon and waits for its tip. */
    private static void tip(String message) {
        // The wait is on the first matching icon becoming visible; the hover then shows its tip.
        new Actions(driver).moveToElement(waitFor(By.cssSelector("img[role=alert]"))).perform();
        waitForText(message);
    }

    /** Types the text into a suggest box and picks the suggestion showing it. */
    private static void pick(WebElement box, String text) {
        // Typing makes the box offer suggestions; the entry whose whole text equals the typed text
        // is clicked.
        retype(box, text);
        waitFor(By.xpath("//div[contains(@class, 'x-combo-list-item')][normalize-space(.)='" + text + "']")).click();
    }
}
