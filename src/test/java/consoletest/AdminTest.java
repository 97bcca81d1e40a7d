/*
 * Browser tests of the console's admin pages, driven through the base class helpers such as open,
 * pressButton, retype and waitFor. A class-level setup saves four profiles and two versions of one
 * war directly through the service classes. Each test then works through the UI and checks the
 * outcome by reading server state through the same services. Every name carries the run suffix N,
 * so rows from earlier runs neither match nor clash. The private helpers build XPath locators for
 * grid rows, labels and error icons, look up profiles by name and fetch URLs over HTTP.
 */
package consoletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.pagefactory.ByChained;

import com.garletia.console.security.UserGroup;
import com.garletia.tcat.dto.ServerProfile;
import com.sun.net.httpserver.HttpServer;

import standin.GroupServiceImpl;
import standin.RegistryServiceImpl;
import standin.TcatServiceImpl;

/** Jobs M1-M5: server profiles (list, form, import from URL and file) and user groups. */
public class AdminTest extends ConsoleTest {

    /**
     * A short number taken from the clock, appended to every name created here.
     */
    private static final String N = Long.toString(System.nanoTime() % 100000);
    /**
     * Seeds profiles and reads back what the UI saved, without going through the browser.
     */
    private static final TcatServiceImpl TCAT = new TcatServiceImpl();
    /**
     * The id of version 2.0, which the publish check expects as the profile's only pinned version.
     */
    private static String v2;

    @BeforeClass
    public static void profiles() throws Exception {
        for (String name : new String[] {"M1 Alpha", "M1 Beta", "M3 Src", "M4 Src"}) {
            ServerProfile p = new ServerProfile(null, name + " " + N);
            p.setDescription("About " + name);
            p.setFileset("/Applications");
            // The heap size encodes the base name's length, e.g. "M3 Src" has six characters and
            // gives -Xmx6m, which the URL import test checks.
            p.setEnvironmentVariables(new HashMap<>(Map.of("JAVA_OPTS", "-Xmx" + name.length() + "m")));
            TCAT.saveServerProfile(p, false);
        }
        // Two versions of one war in /Provisioning give the profile form a row whose version
        // picker offers 2.0 besides Use Latest.
        new RegistryServiceImpl().addVersionedItem("/Provisioning", "m2-" + N + ".war", "1.0", null, "artifact",
            "artifactVersion", null, null);
        v2 = new RegistryServiceImpl().addVersionedItem("/Provisioning", "m2-" + N + ".war", "2.0", null, "artifact",
            "artifactVersion", null, null);
    }

    /** Job M1: the profiles are listed and filtered, and the checked ones deleted after the confirm. */
    @Test
    public void listsFiltersAndDeletesProfiles() throws Exception {
        open("server-profiles");
        assertTrue(textOf(row("M1 Beta " + N)).contains("About M1 Beta"));
        WebElement filter = waitFor(By.cssSelector("#adminTabBody .x-toolbar input"));
        // The lower-case fragment still has to hide Alpha, so the filter ignores case and matches
        // inside names.
        retype(filter, "m1 bet");
        waitUntilGone("M1 Alpha " + N);
        // Widening the filter brings Alpha back so its row can be checked.
        retype(filter, "M1 ");
        checkRow(row("M1 Alpha " + N));
        pressButton("Delete");
        pressButton("Yes");
        waitForText("Server profiles are being deleted...");
        waitUntilGone("M1 Alpha " + N);
        // The server, not only the grid, must no longer have the profile.
        assertEquals(null, profile("M1 Alpha " + N));
        // Check: the delete fails when another user deleted the profile meanwhile; the row stays.
        String beta = profile("M1 Beta " + N).getId();
        // Deleting it directly makes the UI's next delete fail with a does-not-exist error.
        TCAT.deleteServerProfile(beta);
        checkRow(row("M1 Beta " + N));
        pressButton("Delete");
        pressButton("Yes");
        waitForText("Error deleting server profiles: The server profile " + beta + " does not exist.");
        assertTrue(waitFor(row("M1 Beta " + N)).isDisplayed());
        // Answering no to the confirm keeps the checked row.
        pressButton("Delete");
        pressButton("No");
        assertTrue(waitFor(row("M1 Beta " + N)).isDisplayed());
    }

    /** Job M2: a new profile gets a chosen workspace and a variable; then a version, publish, export, delete. */
    @Test
    public void createsEditsExportsAndDeletesProfile() throws Exception {
        String name = "M2 Web " + N;
        open("server-profiles");
        pressButton("New");
        waitForText("Add Server Profile");
        retype(formField("Name"), name);
        retype(formField("Workspace"), "/Provisioning");
        pressButton("Save");
        // Check: a workspace typed but not chosen from the list is refused.
        waitForError("Workspace", "You must select an existing workspace.");
        assertEquals("server-profiles/new", token());
        // Typing a prefix opens the suggestions; clicking the full path is what counts as choosing
        // it.
        retype(formField("Workspace"), "/Provis");
        click("/Provisioning");
        // Choosing the workspace lists its artifacts, the seeded war among them.
        waitForText("/Provisioning/m2-" + N + ".war");
        pressButton("Add Variable");
        // Clicking the new row's value cell opens the inline editor; ENTER commits the typed
        // value.
        click("Value_0");
        WebElement editor = waitFor(By.cssSelector(".x-grid-editor input"));
        retype(editor, "/opt/web");
        editor.sendKeys(Keys.ENTER);
        pressButton("Save");
        waitForText("Server Profile saved.");
        ServerProfile p = profile(name);
        assertEquals("/Provisioning", p.getFileset());
        // Only the value was edited, so the variable keeps its generated name NAME_0.
        assertEquals(Map.of("NAME_0", "/opt/web"), p.getEnvironmentVariables());

        click(name);
        waitForText("Edit Server Profile");
        assertEquals("server-profiles/" + p.getId(), token());
        assertEquals(p.getId(), formField("Id").getAttribute("value"));
        // The version input inside the war's row of the edit form.
        By version = new ByChained(row("/Provisioning/m2-" + N + ".war"), By.tagName("input"));
        assertEquals("Use Latest", actOn(version, e -> e.getAttribute("value")));
        pickOption(waitFor(version), "2.0");
        retype(formField("Description"), "Edited");
        pressButton("Save and Publish");
        waitForText("Server Profile saved.");
        assertEquals("Edited", profile(name).getDescription());
        assertEquals(List.of(v2), new ArrayList<>(profile(name).getSpecifiedArtifactVersions().values()));

        click(name);
        // Replaces window.open so the export URL is recorded instead of opening a window.
        js("window.opened = []; window.open = function(u) { window.opened.push(u); };");
        pressButton("Export");
        String url = (String) js("return window.opened[0];");
        assertTrue(url.endsWith("/console/serverProfileExport.form?serverProfileId=" + p.getId()));
        // The exported file, read straight over HTTP, must carry the profile's name.
        assertTrue(new String(read(url)).contains("name=" + name));
        pressButton("Delete");
        waitForText("Are you sure you want to delete this server profile?");
        pressButton("Yes");
        waitForText("Server Profile Deleted.");
        assertEquals("server-profiles", token());
        assertEquals(null, profile(name));
    }

    /** Job M3: a profile exported elsewhere is imported from its URL into a chosen workspace and listed. */
    @Test
    public void importsProfileFromUrl() throws Exception {
        String name = "M3 Src " + N;
        String export = exportUrl(name);
        open("server-profiles");
        pressButton("Import From URL");
        assertEquals("http://", formField("URL").getAttribute("value"));
        assertEquals("/Applications", formField("Workspace").getAttribute("value"));
        retype(formField("URL"), export);
        pressButton("Add");
        // Check: a profile error shows its own message.
        waitForText("A server profile named " + name + " already exists.");
        // The same file served by another server, where the profile is not known here.
        byte[] bytes = read(export);
        // Removing the source profile lets the same file import without the duplicate-name error.
        TCAT.deleteServerProfile(profile(name).getId());
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", x -> {
            // Every request gets the exported bytes, whatever its path.
            x.sendResponseHeaders(200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        other.start();
        try {
            retype(formField("URL"), "http://127.0.0.1:" + other.getAddress().getPort() + "/profile.properties");
            retype(formField("Workspace"), "/Prov");
            click("/Provisioning");
            pressButton("Add");
            waitUntilGone("Import Server Profile From URL");
        } finally {
            // Stops the server with no delay, even when the import fails.
            other.stop(0);
        }
        waitFor(row(name));
        assertEquals("/Provisioning", profile(name).getFileset());
        // -Xmx6m is the value seeded for "M3 Src", so the variables came through the file.
        assertEquals(Map.of("JAVA_OPTS", "-Xmx6m"), profile(name).getEnvironmentVariables());
    }

    /** Job M4: an exported profile file is uploaded, imported and listed. */
    @Test
    public void importsProfileFromFile() throws Exception {
        String name = "M4 Src " + N;
        byte[] exported = read(exportUrl(name));
        File file = File.createTempFile("profile", ".properties");
        // First a file without a name property, which the import must refuse.
        Files.write(file.toPath(), "description=no name".getBytes());
        open("server-profiles");
        pressButton("Import From File");
        waitFor(By.cssSelector("input[type=file]")).sendKeys(file.getPath());
        pressButton("Add");
        waitForText("Not a server profile: it has no name.");
        Files.write(file.toPath(), exported);
        // Deleted only after the export was read, so the second upload avoids the duplicate-name
        // check.
        TCAT.deleteServerProfile(profile(name).getId());
        waitFor(By.cssSelector("input[type=file]")).sendKeys(file.getPath());
        pressButton("Add");
        waitUntilGone("Import Server Profile From File");
        waitFor(row(name));
        assertEquals("/Applications", profile(name).getFileset());
        assertEquals("About M4 Src", profile(name).getDescription());
    }

    /** Job M5: a group is added, and the tabs follow the permissions all groups grant, after a reload. */
    @Test
    public void managesGroupsWhosePermissionsGateTabs() throws Exception {
        String name = "M5 Watchers " + N;
        // Takes the first group as Administrators and keeps its permissions to restore them in
        // finally.
        UserGroup admins = new GroupServiceImpl().getGroups().get(0);
        List<String> all = new ArrayList<>(admins.getPermissions());
        try {
            open("groups");
            waitFor(row("Administrators"));
            pressButton("New");
            // Same name as Administrators in another case, to test the uniqueness check.
            retype(formField("Name"), "administrators");
            checkBox("VIEW_ALERTS");
            pressButton("Save");
            // Check: names are unique in any case.
            waitForText("There is already a group named Administrators");
            retype(formField("Name"), name);
            pressButton("Save");
            assertTrue(textOf(row(name)).contains("VIEW_ALERTS"));
            assertEquals("groups", token());

            click("Administrators");
            // This click is expected to clear VIEW_ALERTS from Administrators, as the wait below
            // checks, leaving the new group the only one that grants it.
            checkBox("VIEW_ALERTS");
            pressButton("Save");
            // Waits until the list shows the saved group (before, it may still show the row as it was).
            actOn(row("Administrators"), e -> e.getText().contains("VIEW_ALERTS") ? null : e);
            reload("groups");
            // The alerts tab header still shows, granted by the new group alone.
            waitFor(By.id("TAB_HEADER_ALERTS_ID"));
            click(name);
            pressButton("Delete");
            pressButton("Yes");
            waitUntilGone(name);
            reload("groups");
            // With the new group deleted, no group grants VIEW_ALERTS and the header is absent.
            assertTrue(all(By.id("TAB_HEADER_ALERTS_ID")).isEmpty());
        } finally {
            // Restores the permissions even after a failed assertion, so the tab shows again for
            // later tests.
            admins.setPermissions(all);
            new GroupServiceImpl().saveGroup(admins);
        }
        reload("groups");
        waitFor(By.id("TAB_HEADER_ALERTS_ID"));
    }

    private static void checkBox(String label) {
        // The checkbox is the input placed before the label with exactly that text.
        waitFor(By.xpath("//label[text()=" + q(label) + "]/preceding-sibling::input")).click();
    }

    private static String exportUrl(String name) throws Exception {
        open("");
        // Drops the history token to get the console base, e.g. ".../console/#groups" becomes
        // ".../console/".
        return driver.getCurrentUrl().replaceAll("#.*", "") + "serverProfileExport.form?serverProfileId="
            + profile(name).getId();
    }

    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static ServerProfile profile(String name) throws Exception {
        // Linear search by exact name, giving null when none matches, which the tests use to
        // assert deletes.
        for (ServerProfile p : TCAT.getServerProfiles()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    private static By row(String text) {
        // The trailing space in the class test matches only the row class itself. A row matches
        // when any descendant's text equals the given text exactly.
        return By.xpath("//div[contains(@class,'x-grid3-row ')][.//*[text()=" + q(text) + "]]");
    }

    /** Hovers the error icon beside the field with that label and waits for the message it shows. */
    private static void waitForError(String label, String message) {
        // Excludes the combo's trigger image, so the hovered image is the error icon beside the
        // field.
        new Actions(driver).moveToElement(waitFor(By.xpath("//label[starts-with(normalize-space(.), " + q(label + ":")
            + ")]/following-sibling::div[1]//img[not(contains(@class, 'x-form-trigger'))]"))).perform();
        waitForText(message);
    }

    private static String q(String s) {
        // Wraps text in single quotes as an XPath string literal.
        return "'" + s + "'";
    }
}
