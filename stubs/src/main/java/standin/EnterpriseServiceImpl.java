/*
 * Stand-in, not the product: stands in for the server's licence service (EnterpriseService). It
 * reports a trial licence that ends 30 days after the stand-in started; tests may set another.
 */
package standin;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import org.mule.galaxy.ee.web.rpc.EnterpriseService;
import org.mule.galaxy.ee.web.rpc.LicenseInfo;

public class EnterpriseServiceImpl extends RemoteServiceServlet implements EnterpriseService {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static boolean trial = true;

    private static long end = System.currentTimeMillis() + 30 * DAY;

    /** For tests only: the licence from now on is (non-)trial with daysLeft days to go. */
    public static synchronized void setLicense(boolean trial, int daysLeft) {
        EnterpriseServiceImpl.trial = trial;
        end = System.currentTimeMillis() + daysLeft * DAY;
    }

    @Override
    public LicenseInfo getLicenseInfo() {
        synchronized (EnterpriseServiceImpl.class) {
            long left = end - System.currentTimeMillis();
            return new LicenseInfo(trial, left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY));
        }
    }
}
