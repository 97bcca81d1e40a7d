package consoletest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.garletia.tcat.dto.ApplicationRef;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.pagefactory.ByChained;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import standin.RegistryServiceImpl;
import standin.StandInServer;
import standin.TcatServiceImpl;

/**
 * Base of the browser tests: the stand-in server runs in this JVM on a free loopback port, and each test
 * class drives one headless Chromium against the console it serves.
 */
public abstract class ConsoleTest {

    /**
     * Set once per JVM: the first test class starts the server, and every later class reuses it.
     */
    private static String base;

    protected static WebDriver driver;

    @BeforeClass
    public static void startBrowser() throws Exception {
        // Port 0 lets the server bind a free port, which is then read back for the URL.
        if (base == null) {
            org.eclipse.jetty.server.Server server =
                StandInServer.start(0, new File(System.getProperty("standin.war", "target/war")));
            base = "http://127.0.0.1:" + StandInServer.port(server) + "/console/";
        }
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
            "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--window-size=1400,1000", "--host-resolver-rules=MAP * ~NOTFOUND, EXCLUDE 127.0.0.1",
            "--user-data-dir=" + Files.createTempDirectory("chromium").toAbsolutePath());
        // One browser per test class, quit in quitBrowser. The field is static because the helpers
        // are static.
        driver = new ChromeDriver(options);
    }

    @AfterClass
    public static void quitBrowser() {
        if (driver != null) {
            driver.quit();
            driver = null;
        }
    }

    /** Loads the console at a history token and waits until the shell has built its tabs. */
    protected static void open(String token) {
        // An empty token loads the bare console URL, with no "#".
        driver.get(base + (token.length() == 0 ? "" : "#" + token));
        // "Dashboard" is taken as the sign that the shell's tabs exist.
        waitForText("Dashboard");
    }

    /** Like open, but always loads the console anew (open to a token of the loaded page only changes it). */
    protected static void reload(String token) {
        // Going through about:blank forces a full load even when only the hash would differ. It
        // also drops any send overrides installed through js.
        driver.get("about:blank");
        open(token);
    }

    protected static WebElement waitFor(By by) {
        return new WebDriverWait(driver, Duration.ofSeconds(20))
            .until(ExpectedConditions.visibilityOfElementLocated(by));
    }

    /** The innermost visible element whose own text contains the given text. */
    protected static WebElement waitForText(String text) {
        return waitFor(byText(text));
    }

    protected static By byText(String text) {
        // Scripts are skipped because their source can contain the text. text()[contains] matches
        // the element that owns the text node, not its ancestors.
        return By.xpath("//*[not(self::script)][text()[contains(., " + literal(text) + ")]]");
    }

    protected static void waitUntilGone(String text) {
        new WebDriverWait(driver, Duration.ofSeconds(20))
            .until(ExpectedConditions.invisibilityOfElementLocated(byText(text)));
    }

    /**
     * Finds the first shown element and acts on it in one step, waiting for one; while a filter, a refresh, a
     * reload or a poll re-renders its grid in between, the element goes stale and is found anew. Answers what the
     * action answers, and waits on while that is null or false.
     */
    protected static <T> T actOn(By by, Function<WebElement, T> action) {
        // Stale elements are retried by re-running the lambda. Returning null, when nothing is
        // shown or the action answers null, keeps the wait going for up to 20 s.
        return new WebDriverWait(driver, Duration.ofSeconds(20)).ignoring(StaleElementReferenceException.class)
            .until(d -> {
                for (WebElement e : d.findElements(by)) {
                    if (e.isDisplayed()) {
                        return action.apply(e);
                    }
                }
                return null;
            });
    }

    /** Waits until the condition holds; a grid redrawn while it is read is read again. */
    protected static void waitUntil(Callable<Boolean> condition) {
        // Checked exceptions are wrapped because the lambda cannot throw them. Runtime ones pass
        // unchanged.
        new WebDriverWait(driver, Duration.ofSeconds(20)).ignoring(StaleElementReferenceException.class).until(d -> {
            try {
                return condition.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Clicks the first shown element found, once it is enabled. */
    protected static void click(By by) {
        actOn(by, e -> {
            // Null keeps actOn waiting until the element is enabled.
            if (!e.isEnabled()) {
                return null;
            }
            e.click();
            return e;
        });
    }

    /** Clicks the check box of the grid row found. */
    protected static void checkRow(By row) {
        click(new ByChained(row, By.className("x-grid3-row-checker")));
    }

    protected static String textOf(By by) {
        return actOn(by, WebElement::getText);
    }

    protected static void click(String text) {
        click(byText(text));
    }

    /** Clicks the button whose whole text is the label (click(text) also matches help texts naming it). */
    protected static void pressButton(String label) {
        click(By.xpath("//button[normalize-space(.)=" + literal(label) + "]"));
    }

    /** The input (or text area) of the form field labelled "label:". */
    protected static WebElement formField(String label) {
        // "label:" must begin the label text. The input sits in the first div after the label.
        return waitFor(By.xpath("//label[starts-with(normalize-space(.), " + literal(label + ":")
            + ")]/following-sibling::div[1]//*[self::input or self::textarea]"));
    }

    /** Replaces the text of an input as a user does. */
    protected static void retype(WebElement input, String text) {
        // Ctrl+A then Delete clears through keystrokes, so the field sees key events as from a
        // user.
        input.sendKeys(Keys.chord(Keys.CONTROL, "a"), Keys.DELETE);
        input.sendKeys(text);
    }

    /** Opens the list of the combo box with that input by its trigger and clicks the option. */
    protected static void pickOption(WebElement input, String option) {
        input.findElement(By.xpath("following-sibling::*[contains(@class, 'x-form-trigger')]")).click();
        waitFor(By.xpath("//div[contains(@class, 'x-combo-list-item')][text()=" + literal(option) + "]")).click();
    }

    /** Posts the bytes to the console's upload form as a browser posts a chosen file; answers the file id. */
    protected static String uploadFile(byte[] file) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "artifactUpload.form").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"app.war\"\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
            out.write(file);
            out.write("\r\n--B--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The id is the reply's first line after its first three characters, trimmed. An empty
            // reply throws.
            return in.nextLine().substring(3).trim();
        }
    }

    /** From now on, until the page is loaded anew, records the body of every request the console sends. */
    protected static void recordRpcs() {
        // Bodies are appended with no separator. A page load drops the override and the record.
        js("var send = XMLHttpRequest.prototype.send; window.rpcs = '';"
            + "XMLHttpRequest.prototype.send = function(b) { window.rpcs += b; send.apply(this, arguments); };");
    }

    /** The bodies recorded since recordRpcs. */
    protected static String rpcs() {
        return (String) js("return window.rpcs");
    }

    /** Deploys a WAR of the name at context "/name" (deployment "name-dep") to the server or group. */
    protected static String deploy(String name, String target) throws Exception {
        ByteArrayOutputStream war = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(war)) {
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            // The display name makes each WAR's bytes differ by name.
            zip.write(("<web-app><display-name>" + name + "</display-name></web-app>").getBytes(StandardCharsets.UTF_8));
        }
        Map<String, Serializable> props = new HashMap<>();
        // The file goes through the console's own upload form, and its id becomes the artifact
        // property.
        props.put("artifact", uploadFile(war.toByteArray()));
        String id = new RegistryServiceImpl().addVersionedItem("/Applications", name, "1.0", null, "artifact",
            "artifactVersion", null, props);
        DeploymentVersion v = new DeploymentVersion();
        v.setApplications(new ArrayList<>(Arrays.asList(
            new ApplicationRef(id, name, "1.0", "/Applications/" + name + "/1.0", "/" + name))));
        // The target may be a server id or a group id.
        v.setServerIds(new ArrayList<>(Arrays.asList(target)));
        Deployment d = new Deployment();
        d.setName(name + "-dep");
        d.setLatest(v);
        // True deploys as well as saves. Answers the deployment id.
        return new TcatServiceImpl().saveDeployment(d, true);
    }

    protected static List<WebElement> all(By by) {
        return driver.findElements(by);
    }

    protected static String token() {
        String url = driver.getCurrentUrl();
        int i = url.indexOf('#');
        // A URL without "#" gives the empty token.
        return i < 0 ? "" : url.substring(i + 1);
    }

    protected static Object js(String script, Object... args) {
        return ((JavascriptExecutor) driver).executeScript(script, args);
    }

    /**
     * XPath 1.0 has no escape inside a literal, so a text with ' is split. For example, it's →
     * concat('it', "'", 's').
     */
    private static String literal(String text) {
        if (!text.contains("'")) {
            return "'" + text + "'";
        }
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }
}
