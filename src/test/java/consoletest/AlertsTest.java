package consoletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.tcat.dto.ApplicationRef;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;

import standin.AlertServiceImpl;
import standin.RegistryServiceImpl;
import standin.TcatServiceImpl;

/** Jobs L1-L2: alert definitions on a webapp statistic and of the other types. */
public class AlertsTest extends ConsoleTest {

    /**
     * nanoTime modulo 100000 gives a decimal suffix of at most five digits, e.g. 12345678912 %
     * 100000 = 78912; it keeps this run's server, webapp and alert names apart from another run's
     * as long as the suffixes differ.
     */
    private static final String N = Long.toString(System.nanoTime() % 100000);
    /**
     * Used both to register the server and as the option picked in the Server combo.
     */
    private static final String SERVER = "alerts-" + N;

    /** A server running the webapps /shop-N and /blog-N. */
    @BeforeClass
    public static void serverWithWebapps() throws Exception {
        TcatServiceImpl tcat = new TcatServiceImpl();
        // register answers the server id, and that id (not the name) goes into the deployment's
        // server list below.
        String server = tcat.register(SERVER, "http://alerts" + N + ".local:8080/agent", null);
        DeploymentVersion v = new DeploymentVersion();
        // The list must exist before the loop adds the two webapps to it.
        v.setApplications(new ArrayList<>());
        for (String app : new String[] {"shop-" + N, "blog-" + N}) {
            ByteArrayOutputStream war = new ByteArrayOutputStream();
            // Closing the ZipOutputStream finishes the archive, so toByteArray below sees a
            // complete WAR.
            try (ZipOutputStream zip = new ZipOutputStream(war)) {
                zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
                zip.write("<web-app/>".getBytes());
            }
            // The value storeUpload answers becomes the item's "artifact" property, and the
            // returned id ties the ApplicationRef to this registry version.
            String id = new RegistryServiceImpl().addVersionedItem("/Applications", app, "1.0", null, "artifact",
                "artifactVersion", null, Map.of("artifact", RegistryServiceImpl.storeUpload(war.toByteArray())));
            // Context "/" + app is what the Application combo later shows as "/shop-N (shop-N)".
            v.getApplications().add(new ApplicationRef(id, app, "1.0", "/Applications/" + app + "/1.0", "/" + app));
        }
        v.setServerIds(new ArrayList<>(List.of(server)));
        Deployment d = new Deployment();
        d.setName("alerts-dep-" + N);
        d.setLatest(v);
        // true deploys as well as saves.
        tcat.saveDeployment(d, true);
        // Polls at most 100 times, 100 ms apart (about 10 s), until both webapps are listed; if
        // they never come, setup goes on and the tests fail later.
        for (int i = 0; i < 100 && tcat.listWebApplications(server, false).size() < 2; i++) {
            Thread.sleep(100);
        }
    }

    /** Job L1: an alert on a webapp statistic of one server, for one of the server's webapps. */
    @Test
    public void alertsOnWebappStatistic() throws Exception {
        String name = "L1 slow shop " + N;
        open("alerts");
        pressButton("New");
        retype(formField("Name"), name);
        pickOption(formField("Type"), "Webapp Average Processing Time");
        pickOption(formField("Server"), SERVER);
        // The form sets "All" once the server's application list has arrived; picking /shop-N
        // before then could be undone by that update.
        waitForValue("Application", "All");
        pickOption(formField("Application"), "/shop-" + N + " (shop-" + N + ")");
        // Saved first without comparison and value, so the required-field errors are checked.
        pressButton("Save");
        // Check: comparison and value are required.
        fieldError("Comparison", "This field is required");
        // A refused save leaves the history token on the new-alert form.
        assertEquals("alerts/new", token());
        pickOption(formField("Comparison"), ">");
        retype(formField("Value"), "250");
        pressButton("Save");
        waitForText("Alert " + name + " saved.");
        assertEquals("alerts", token());
        assertTrue(textOf(row(name)).contains("Webapp Average Processing Time"));
        // Map.equals also rejects extra keys: the picked webapp is stored as its context with host
        // localhost, engine Catalina and the interval attribute.
        assertEquals(Map.of("jmx.threshold", "250", "comparison.type", ">", "webapp.context", "/shop-" + N,
            "webapp.host", "localhost", "webapp.engine", "Catalina", "webapp.attribute",
            "averageProcessingTimeThisInterval"), alert(name).getProperties());
        assertEquals(SERVER, alert(name).getServerName());
        // Opening the saved alert reloads the server's application list, so the combo is awaited
        // before its value is read.
        click(name);
        waitForValue("Application", "/shop-" + N + " (shop-" + N + ")");
        assertEquals(">", formField("Comparison").getAttribute("value"));
    }

    /** Job L1: saving before the server's application list has come asks for an application, then saves "All". */
    @Test
    public void asksForApplicationUntilListCame() throws Exception {
        String name = "L1 errors " + N;
        // A fresh page, so the send patch below is in place before this page has asked for the
        // application list.
        reload("alerts/new");
        retype(formField("Name"), name);
        pickOption(formField("Type"), "Webapp Error Count");
        // The browser holds back the application list request until it is released.
        js("window.realSend = XMLHttpRequest.prototype.send; window.held = [];"
            + "XMLHttpRequest.prototype.send = function(b) { var x = this;"
            + " if (String(b).indexOf('listWebApplications') < 0) { window.realSend.call(x, b); }"
            + " else { window.held.push(function() { window.realSend.call(x, b); }); } };");
        // The finally block restores send and releases the held requests even when a check fails,
        // so the page's list still arrives.
        try {
            pickOption(formField("Server"), SERVER);
            pickOption(formField("Comparison"), ">");
            retype(formField("Value"), "5");
            pressButton("Save");
            fieldError("Application", "This field is required");
            assertEquals("alerts/new", token());
        } finally {
            js("XMLHttpRequest.prototype.send = window.realSend; window.held.forEach(function(f) { f(); });");
        }
        // Releasing the held request lets the list arrive, and the combo then falls back to "All".
        waitForValue("Application", "All");
        pressButton("Save");
        waitForText("Alert " + name + " saved.");
        // "All" is stored as the context "*".
        assertEquals("*", alert(name).getProperties().get("webapp.context"));
    }

    /** Job L2: every console alert type is offered; a Low Memory alert on a server and a URL Health alert. */
    @Test
    public void alertsOfOtherTypes() throws Exception {
        open("alerts/new");
        // Clicks the trigger beside the Type input to open its list without picking an entry.
        formField("Type").findElement(By.xpath("following-sibling::*")).click();
        List<String> types = new ArrayList<>();
        for (WebElement e : all(By.cssSelector(".x-combo-list-item"))) {
            types.add(e.getText());
        }
        // containsAll lets the list offer more types than these eight.
        assertTrue(types.containsAll(List.of("Server Down", "Server Up", "Low Memory", "JMX Attribute", "Log Entry",
            "URL Health", "Webapp Average Requests", "Webapp Error Count")));
        click("Low Memory");
        retype(formField("Name"), "L2 memory " + N);
        pickOption(formField("Server"), SERVER);
        // 150 lies outside 1 to 100, so the save is refused.
        retype(formField("Threshold (%)"), "150");
        pressButton("Save");
        // Check: the threshold must be a percentage.
        fieldError("Threshold (%)", "Enter a percentage from 1 to 100.");
        retype(formField("Threshold (%)"), "90");
        pressButton("Save");
        assertTrue(textOf(row("L2 memory " + N)).contains("Low Memory"));
        assertEquals("90", alert("L2 memory " + N).getProperties().get("memory.threshold"));

        pressButton("New");
        retype(formField("Name"), "L2 health " + N);
        pickOption(formField("Type"), "URL Health");
        // Port 1 on loopback; only the stored URL is checked.
        retype(formField("URL"), "http://127.0.0.1:1/health");
        pressButton("Save");
        assertTrue(textOf(row("L2 health " + N)).contains("URL Health"));
        assertEquals("http://127.0.0.1:1/health", alert("L2 health " + N).getProperties().get("url"));
    }

    private static void waitForValue(String label, String value) {
        // Re-reads the field on each poll for up to 10 s, while formField itself may wait up to 20
        // s for the field to show.
        new WebDriverWait(driver, Duration.ofSeconds(10)).until(x -> value.equals(formField(label).getAttribute("value")));
    }

    /**
     * Linear search by exact name over all definitions; null when none matches, so callers'
     * getProperties would then throw NullPointerException.
     */
    private static AlertDefinition alert(String name) {
        for (AlertDefinition a : new AlertServiceImpl().getAlertDefinitions()) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    private static By row(String text) {
        // The trailing space in "x-grid3-row " matches the row class only when another class
        // follows it, not classes such as x-grid3-row-table.
        return By.xpath("//div[contains(@class,'x-grid3-row ')][.//*[text()='" + text + "']]");
    }

    /** Hovers the error icon beside the field with that label and waits for the message it shows. */
    private static void fieldError(String label, String message) {
        // The field's first wrapper div holds the error icon; combo triggers are also images
        // there, so they are excluded.
        new Actions(driver).moveToElement(waitFor(By.xpath("//label[starts-with(normalize-space(.), '" + label
            + ":')]/following-sibling::div[1]//img[not(contains(@class, 'x-form-trigger'))]"))).perform();
        waitForText(message);
    }
}
