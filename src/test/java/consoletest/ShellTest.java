package consoletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.WebDriverWait;

import standin.EnterpriseServiceImpl;

/** Jobs A1-A3: the console opens with the permitted tabs, the licence notices, and the idle logout. */
public class ShellTest extends ConsoleTest {

    /**
     * The tab headers, logo and quick-start panel must appear on load; clicking two tabs and then
     * going back checks that browser history returns to the earlier tab and its token.
     */
    @Test
    public void opensWithPermittedTabsAndDashboard() {
        open("");
        for (String tab : new String[] {"Servers", "Deployments", "Alerts", "Repository", "Administration"}) {
            waitForText(tab);
        }
        assertTrue(waitFor(By.cssSelector("img[src$='images/logo_main.gif']")).isDisplayed());
        waitForText("Tcat Server - Quick Start");
        // The start page may carry no token or the dashboard token, so both are accepted.
        assertTrue(token().isEmpty() || token().equals("dashboard"));
        waitFor(By.id("TAB_HEADER_SERVERS_ID")).click();
        waitForText("All Servers");
        waitFor(By.id("TAB_HEADER_DEPLOYMENTS_ID")).click();
        waitForText("All Deployments");
        // Back must land on the servers tab opened by the first click, which shows that each tab
        // click adds a history entry.
        driver.navigate().back();
        waitForText("All Servers");
        assertEquals("servers/all", token());
    }

    /** Job A2: trial notices in header and footer, the links always shown, none of the notices without a trial. */
    @Test
    public void showsLicenceNoticesAndLinks() {
        EnterpriseServiceImpl.setLicense(true, 12);
        try {
            reload("");
            assertEquals("http://www.vendor.example/buy-tcat-server-form",
                waitForText("Your trial license will expire in 12 days.").getAttribute("href"));
            assertTrue(waitFor(By.xpath("//a[text()='Click here to extend your trial license']/.."))
                .getAttribute("class").contains("footer-license-link"));
            assertTrue(waitFor(By.cssSelector("img[src$='images/tcat_powered.gif']")).isDisplayed());
            for (String text : new String[] {"Help", "Contact Tcat Server Team", "Support", "Copyright"}) {
                waitForText(text);
            }
            // The demo link opens a second window; the test waits for exactly two handles, closes
            // each one but the console's, and switches back so later lookups act on the console
            // again.
            String console = driver.getWindowHandle();
            click("Request live demo");
            new WebDriverWait(driver, Duration.ofSeconds(10)).until(d -> d.getWindowHandles().size() == 2);
            for (String handle : driver.getWindowHandles()) {
                if (!handle.equals(console)) {
                    driver.switchTo().window(handle).close();
                }
            }
            driver.switchTo().window(console);
            waitForText("Request tomcat support");
            click("About Tcat Server");
            waitForText("Trial license, 12 days left");

            // Without a trial, the help and about links stay, but no trial notice or demo link may
            // remain.
            EnterpriseServiceImpl.setLicense(false, 100);
            reload("servers");
            waitForText("Contact Tcat Server Team");
            waitForText("About Tcat Server");
            assertTrue(all(byText("Your trial license")).isEmpty());
            assertTrue(all(byText("Request live demo")).isEmpty());
        } finally {
            // Puts back a 30-day trial for the tests that follow.
            EnterpriseServiceImpl.setLicense(true, 30);
        }
    }

    /**
     * Job A3: with a timeout of 0 no logout comes; with 1 minute, input keeps the console and idleness logs out.
     * The browser runs timers of exactly one minute in 4 s here, so the test need not wait minutes.
     */
    @Test
    public void logsOutAfterIdleTimeout() throws Exception {
        ChromeDriver chrome = (ChromeDriver) driver;
        // Registers a script run on every new document that turns any setTimeout of exactly 60000
        // ms into 4000 ms; its identifier is kept so the finally block can remove it.
        Object script = chrome.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Map.of("source",
            "var st = window.setTimeout; window.setTimeout = function(f, d) {"
                + " return st.call(window, f, d == 60000 ? 4000 : d); };")).get("identifier");
        try {
            // Set before the reload so that the page is served under a timeout of 0.
            System.setProperty("standin.inactivityMinutes", "0");
            reload("servers");
            Thread.sleep(3000);
            assertFalse(driver.getCurrentUrl().contains("logout"));

            System.setProperty("standin.inactivityMinutes", "1");
            reload("dashboard");
            // Seven Shift presses one second apart span 7 s, longer than the shortened 4 s minute,
            // so the console would already have logged out at the check below if input did not
            // restart the timer.
            for (int i = 0; i < 7; i++) {
                Thread.sleep(1000);
                new Actions(driver).sendKeys(Keys.SHIFT).perform();
            }
            assertFalse(driver.getCurrentUrl().contains("logout"));
            // After the last key press nothing resets the 4 s timer, so the logout page must
            // appear.
            waitForText("You have been logged out.");
            assertTrue(driver.getCurrentUrl().endsWith("/console/logout?for=tcat"));
        } finally {
            // Both the property and the injected script would outlive this test unless removed
            // here.
            System.clearProperty("standin.inactivityMinutes");
            chrome.executeCdpCommand("Page.removeScriptToEvaluateOnNewDocument", Map.of("identifier", script));
        }
    }
}
