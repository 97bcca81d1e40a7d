package org.mule.galaxy.ee.common.util;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.Info;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.charts.Chart;
import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.web.client.ui.store.ExtendedListStore;

/**
 * Text formats and small helpers shared by the server screens.
 */
public class CommonUIUtil {

    /**
     * TB is the largest unit; larger counts stay in TB, for example 2048 TB.
     */
    private static final String[] SIZE_UNITS = { "bytes", "KB", "MB", "GB", "TB" };

    /**
     * The template of the server suggestions: each server's icon and name.
     */
    public static String getServerTemplate() {
        // {icon} and {name} are filled from each suggestion's properties; icon is a file name
        // under images/.
        return "<tpl for=\".\"><div class=\"x-combo-list-item\">"
                + "<img src=\"images/{icon}\" width=\"16\" height=\"16\" style=\"vertical-align:middle\"/> {name}"
                + "</div></tpl>";
    }

    /**
     * Shows a short message that goes away by itself.
     */
    public static void infoDisplay(String message) {
        Info.display("Information", message);
    }

    /**
     * "/a/b/c" gives "/a/b"; a path with no parent gives "/".
     */
    public static String getParentPath(String path) {
        if (path == null) {
            return null;
        }
        // Trailing slashes go first, so "/a/b/" gives "/a" like "/a/b"; the length test keeps "/"
        // itself.
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf('/');
        // An index of 0 ("/a") or -1 ("a", or the empty string) both give "/".
        return index <= 0 ? "/" : path.substring(0, index);
    }

    /**
     * For example 1536 gives "1.5 KB" and 100 gives "100 bytes".
     */
    public static String byteCountToDisplaySize(long bytes) {
        double size = bytes;
        int unit = 0;
        // Math.abs lets negative counts scale too: -2048 gives "-2 KB".
        while (Math.abs(size) >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // At most one decimal, with grouping: 1536 gives "1.5 KB", 1048576 gives "1 MB" and 1023
        // gives "1,023 bytes".
        return NumberFormat.getFormat("#,##0.#").format(size) + " " + SIZE_UNITS[unit];
    }

    public static String booleanToCasual(Boolean value) {
        // Only Boolean.TRUE gives "Yes"; null gives "No".
        return Boolean.TRUE.equals(value) ? "Yes" : "No";
    }

    /**
     * HTML of text with tip as its quick tip.
     */
    public static String quickTip(String tip, String text) {
        // Both tip and text are encoded, so any markup in them shows as text.
        return "<span qtip=\"" + Format.htmlEncode(tip) + "\">" + Format.htmlEncode(text) + "</span>";
    }

    /**
     * Brings the store in line with the threads, matched by id: rows of threads that are gone are
     * removed, rows whose thread changed are replaced in place, new threads are added at the end.
     * Unchanged rows stay as they are, so they keep their selection.
     */
    public static void mergeThreads(List<SunThread> threads, ListStore<BeanModel> store) {
        // GXT gives a factory only for types marked with BeanModelTag, as SunThread is.
        BeanModelFactory factory = BeanModelLookup.get().getFactory(SunThread.class);
        // LinkedHashMap keeps the order received, so new threads are appended in that order; a
        // duplicate id keeps the last thread.
        Map<Object, BeanModel> fresh = new LinkedHashMap<Object, BeanModel>();
        for (SunThread thread : threads) {
            BeanModel model = factory.createModel(thread);
            fresh.put(model.get("id"), model);
        }
        // The loop walks this list while removing rows from the store.
        List<BeanModel> current = store instanceof ExtendedListStore<?>
                ? ((ExtendedListStore<BeanModel>) store).getAllModels()
                : new ArrayList<BeanModel>(store.getModels());
        for (BeanModel old : current) {
            // Matched ids are taken out, so only new threads are left in fresh for the add at the
            // end.
            BeanModel model = fresh.remove(old.get("id"));
            if (model == null) {
                store.remove(old);
            } else if (!sameValues(old, model)) {
                // The new model goes back at the old position so row order stays put; an index of
                // -1 appends it instead.
                int index = store.indexOf(old);
                store.remove(old);
                if (index >= 0) {
                    store.insert(model, index);
                } else {
                    store.add(model);
                }
            }
        }
        if (!fresh.isEmpty()) {
            // All new threads are added in one call instead of one call per thread.
            store.add(new ArrayList<BeanModel>(fresh.values()));
        }
    }

    /**
     * Only b's properties are checked, so a property that only a has is ignored. Nested models are
     * compared property by property, other values by equals, and null equals only null.
     */
    private static boolean sameValues(ModelData a, ModelData b) {
        for (String property : b.getPropertyNames()) {
            Object x = a.get(property);
            Object y = b.get(property);
            if (x instanceof ModelData && y instanceof ModelData) {
                if (!sameValues((ModelData) x, (ModelData) y)) {
                    return false;
                }
            } else if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads every chart's picture again.
     */
    public static void refreshCharts(List<Chart> charts) {
        for (Chart chart : charts) {
            chart.render();
        }
    }

    /**
     * A duration in milliseconds as hours, minutes, seconds and milliseconds, e.g. "0:01:02.003".
     */
    public static String toTimestamp(Long millis) {
        if (millis == null) {
            return "";
        }
        long ms = millis.longValue();
        // Hours do not wrap at 24: 90000000 gives "25:00:00.000", and 62003 gives "0:01:02.003".
        return (ms / 3600000) + ":" + pad(ms / 60000 % 60, 2) + ":" + pad(ms / 1000 % 60, 2) + "."
                + pad(ms % 1000, 3);
    }

    public static String longToDate(long time) {
        // Formatted in the browser's time zone.
        return DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * A duration in milliseconds in words, e.g. "2 days 3 hours 4 minutes 5 seconds".
     */
    public static String timestampToDisplaySize(long millis) {
        // Milliseconds are dropped: 90061000 gives "1 day 1 hour 1 minute 1 second".
        long seconds = millis / 1000;
        long[] amounts = { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60 };
        String[] names = { "day", "hour", "minute", "second" };
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            // Zero parts are skipped, except seconds when nothing else was written, so 999 gives
            // "0 seconds" and 3600000 gives "1 hour".
            if (amounts[i] > 0 || (i == amounts.length - 1 && text.length() == 0)) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(amounts[i]).append(' ').append(names[i]).append(amounts[i] == 1 ? "" : "s");
            }
        }
        return text.toString();
    }

    private static String pad(long value, int digits) {
        String text = String.valueOf(value);
        // Adds leading zeros up to digits, so pad(5, 2) gives "05"; longer values are left as they
        // are.
        while (text.length() < digits) {
            text = "0" + text;
        }
        return text;
    }
}
