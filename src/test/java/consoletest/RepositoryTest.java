package consoletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import com.garletia.tcat.dto.ApplicationRef;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;

import standin.RegistryServiceImpl;
import standin.TcatServiceImpl;

/** Jobs R1-R2: browsing the repository, and a delete refused because deployments use the items. */
public class RepositoryTest extends ConsoleTest {

    /**
     * The remainder keeps the last five decimal digits of the clock, with leading zeros dropped;
     * for example, a reading of 9876512345 gives "12345".
     */
    private static final String N = Long.toString(System.nanoTime() % 100000);
    private static final RegistryServiceImpl REGISTRY = new RegistryServiceImpl();
    /**
     * Id returned when dep-a-N is saved. The refusal test expects the dep-a-N link to lead to the
     * token deployment/ followed by this id.
     */
    private static String depA;

    /** Artifacts shop-N (1.0, 2.0), used-N (in deployments A and B) and once-N (in deployment C). */
    @BeforeClass
    public static void items() throws Exception {
        add("shop-" + N, "1.0");
        add("shop-" + N, "2.0");
        String used = add("used-" + N, "1.0");
        String once = add("once-" + N, "1.0");
        // used-N is referenced by two deployments and once-N by only one, which produces the
        // plural and singular wordings checked in the refusal test.
        depA = deployment("dep-a-" + N, "used-" + N, used);
        deployment("dep-b-" + N, "used-" + N, used);
        deployment("dep-c-" + N, "once-" + N, once);
    }

    /** Job R1: the workspaces, a workspace's artifacts and an artifact's versions (one deleted), with links up. */
    @Test
    public void browsesWorkspacesArtifactsAndVersions() {
        open("browse");
        waitForText("Workspaces");
        waitFor(row("Provisioning"));
        click("Applications");
        waitForText("Workspace /Applications");
        assertEquals("browse/Applications", token());
        assertTrue(textOf(row("shop-" + N)).contains("Artifact"));
        click("shop-" + N);
        waitForText("Versions of /Applications/shop-" + N);
        assertTrue(textOf(row("2.0")).contains("Artifact Version"));
        // Only version 1.0 is checked and deleted, so 2.0 must still be listed afterwards.
        checkRow(row("1.0"));
        pressButton("Delete");
        pressButton("Yes");
        waitUntilGone("1.0");
        waitFor(row("2.0"));
        // The path-bar links go back one level at a time: from the versions to the workspace, then
        // to the repository root, whose token is plain browse.
        pathLink("Applications").click();
        waitForText("Workspace /Applications");
        pathLink("Repository").click();
        waitForText("Workspaces");
        assertEquals("browse", token());
    }

    /** Job R2: deleting items that deployments use is refused with links to those deployments. */
    @Test
    public void refusesDeletingItemsUsedByDeployments() throws Exception {
        open("browse/Applications");
        checkRow(row("used-" + N));
        checkRow(row("once-" + N));
        pressButton("Delete");
        pressButton("Yes");
        WebElement message = waitForText("The selected item(s) could not be deleted because:");
        // The heading's parent also holds the reason for each item, so the assertions search its
        // text rather than the heading's.
        String text = message.findElement(By.xpath("..")).getText();
        assertTrue(text, text.contains("/Applications/used-" + N + " is used in deployments dep-a-" + N + " and dep-b-" + N));
        assertTrue(text, text.contains("/Applications/once-" + N + " is used in deployment dep-c-" + N));
        // Both items are read back from the registry after the refusal, and a lookup that throws
        // fails the test.
        REGISTRY.getItem("/Applications/used-" + N);
        REGISTRY.getItem("/Applications/once-" + N);
        waitFor(By.linkText("dep-a-" + N)).click();
        assertEquals("deployment/" + depA, token());
    }

    /** Job R2: an item that another policy refuses gets the default message with that policy's reason. */
    @Test
    public void showsReasonOfOtherPolicies() throws Exception {
        // Map.of gives an immutable map, so it is copied into a HashMap. The test expects the
        // policy.refusal value to come back as the reason in the message.
        REGISTRY.addVersionedItem("/Applications", "locked-" + N, "1.0", null, "artifact", "artifactVersion",
            new HashMap<>(Map.<String, Serializable>of("policy.refusal", "LOCKED")), null);
        reload("browse/Applications");
        checkRow(row("locked-" + N));
        pressButton("Delete");
        pressButton("Yes");
        waitForText("/Applications/locked-" + N + ": LOCKED.");
        REGISTRY.getItem("/Applications/locked-" + N);
    }

    private static String add(String name, String version) throws Exception {
        return REGISTRY.addVersionedItem("/Applications", name, version, null, "artifact", "artifactVersion", null,
            null);
    }

    /**
     * Saves a deployment with no servers, whose latest version holds one application: the given
     * registry version id, path /Applications/app/1.0 and context /app. Returns the id from the
     * save.
     */
    private static String deployment(String name, String app, String versionId) throws Exception {
        DeploymentVersion v = new DeploymentVersion();
        v.setApplications(new ArrayList<>(List.of(
            new ApplicationRef(versionId, app, "1.0", "/Applications/" + app + "/1.0", "/" + app))));
        v.setServerIds(new ArrayList<>());
        Deployment d = new Deployment();
        d.setName(name);
        d.setLatest(v);
        return new TcatServiceImpl().saveDeployment(d, false);
    }

    private static WebElement pathLink(String name) {
        return waitFor(By.xpath("//div[@class='repository-path']/a[text()='" + name + "']"));
    }

    /**
     * Matches grid rows that hold any element whose text is exactly the given string. The space
     * after x-grid3-row means that class name must be followed by another one.
     */
    private static By row(String text) {
        return By.xpath("//div[contains(@class,'x-grid3-row ')][.//*[text()='" + text + "']]");
    }
}
