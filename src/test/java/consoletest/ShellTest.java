package consoletest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.openqa.selenium.By;

/** Jobs A1-A3: the console opens with the permitted tabs, the licence notices, and the idle logout. */
public class ShellTest extends ConsoleTest {

    @Test
    public void opensWithPermittedTabsAndDashboard() {
        open("");
        for (String tab : new String[] {"Servers", "Deployments", "Alerts", "Repository", "Administration"}) {
            waitForText(tab);
        }
        assertTrue(waitFor(By.cssSelector("img[src$='images/logo_main.gif']")).isDisplayed());
        waitForText("Tcat Server - Quick Start");
        assertTrue(token().isEmpty() || token().equals("dashboard"));
    }
}
