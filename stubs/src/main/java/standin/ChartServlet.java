/*
 * Stand-in, not the product: the console's chart image servlet (/console/charts/<provider>.png). The real
 * one plots the figures the managed servers report; this one samples the stand-in's own JVM every 5 s
 * (memory pools, CPU load, physical memory and swap, and the HTTP requests the stand-in serves, counted per
 * first path segment) and draws the last 5 minutes as a PNG with java.awt. Every server is charted with
 * these figures; an empty server parameter means the console's own host.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class ChartServlet extends HttpServlet {

    private static final long PERIOD = 5000;
    private static final int KEEP = 60;
    private static final double MB = 1024 * 1024;

    /** Request figures by first path segment ("" for all): {count, errors, nanoseconds}. */
    private static final Map<String, long[]> REQUESTS = new ConcurrentHashMap<>();
    private static final ArrayDeque<Sample> SAMPLES = new ArrayDeque<>();
    private static final AtomicBoolean COUNTING = new AtomicBoolean();

    static {
        System.setProperty("java.awt.headless", "true");
        ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-chart-sampler");
            t.setDaemon(true);
            return t;
        });
        sampler.scheduleAtFixedRate(ChartServlet::sample, 0, PERIOD, TimeUnit.MILLISECONDS);
    }

    /** The JVM's figures at one moment. */
    private static class Sample {
        final long time = System.currentTimeMillis();
        final Map<String, long[]> pools = new HashMap<>();
        final Map<String, long[]> requests = new HashMap<>();
        double cpu;
        long memUsed;
        long memTotal;
        long swapUsed;
        long swapTotal;
    }

    /** A series ready to draw. */
    private static class Plot {
        final double[] values;
        final double top;
        final String label;

        Plot(double[] values, double top, String label) {
            this.values = values;
            this.top = top;
            this.label = label;
        }
    }

    @Override
    public void init() {
        countRequests(getServletContext());
    }

    /** Starts counting the requests of the stand-in's context; later calls do nothing. */
    static void countRequests(ServletContext context) {
        if (COUNTING.compareAndSet(false, true)) {
            ServletContextHandler.getServletContextHandler(context).addFilter(new FilterHolder(new Filter() {
                public void init(FilterConfig config) {
                }

                public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                        throws IOException, ServletException {
                    long start = System.nanoTime();
                    boolean error = true;
                    try {
                        chain.doFilter(req, resp);
                        error = Request.getBaseRequest(req).getResponse().getStatus() >= 400;
                    } finally {
                        String path = ((HttpServletRequest) req).getRequestURI();
                        int end = path.indexOf('/', 1);
                        long nanos = System.nanoTime() - start;
                        count("", error, nanos);
                        count(end < 0 ? path : path.substring(0, end), error, nanos);
                    }
                }

                public void destroy() {
                }
            }), "/*", EnumSet.of(DispatcherType.REQUEST));
        }
    }

    private static void count(String context, boolean error, long nanos) {
        long[] c = REQUESTS.computeIfAbsent(context, k -> new long[3]);
        synchronized (c) {
            c[0]++;
            c[1] += error ? 1 : 0;
            c[2] += nanos;
        }
    }

    private static void sample() {
        Sample s = new Sample();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            s.pools.put(pool.getName(), new long[] {pool.getUsage().getUsed(), pool.getUsage().getMax()});
        }
        com.sun.management.OperatingSystemMXBean os =
            (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        s.cpu = Math.max(0, os.getProcessCpuLoad());
        s.memTotal = os.getTotalPhysicalMemorySize();
        s.memUsed = s.memTotal - os.getFreePhysicalMemorySize();
        s.swapTotal = os.getTotalSwapSpaceSize();
        s.swapUsed = s.swapTotal - os.getFreeSwapSpaceSize();
        for (Map.Entry<String, long[]> e : REQUESTS.entrySet()) {
            synchronized (e.getValue()) {
                s.requests.put(e.getKey(), e.getValue().clone());
            }
        }
        synchronized (SAMPLES) {
            SAMPLES.addLast(s);
            if (SAMPLES.size() > KEEP) {
                SAMPLES.removeFirst();
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getPathInfo() == null ? "" : req.getPathInfo();
        String server = req.getParameter("server");
        if (!name.endsWith(".png")) {
            resp.sendError(404, "Not a chart: " + name);
            return;
        }
        if (server != null && !server.isEmpty()
            && TcatServiceImpl.servers().stream().noneMatch(s -> server.equals(s.getId()))) {
            resp.sendError(404, "Unknown server " + server);
            return;
        }
        List<Sample> samples;
        synchronized (SAMPLES) {
            samples = new ArrayList<>(SAMPLES);
        }
        String provider = name.substring(1, name.length() - ".png".length());
        Plot plot = samples.isEmpty() ? null : plot(provider, req.getParameter("series"), req.getParameter("max"), samples);
        if (plot == null) {
            resp.sendError(404, "No chart " + provider + " of " + req.getParameter("series"));
            return;
        }
        int width = size(req.getParameter("width"), 280, 1200);
        int height = size(req.getParameter("height"), 140, 800);
        BufferedImage image = draw(samples, plot, width, height, !"false".equals(req.getParameter("legend")));
        resp.setContentType("image/png");
        resp.setHeader("Cache-Control", "no-cache");
        ImageIO.write(image, "png", resp.getOutputStream());
    }

    /** The series of a provider, or null when the provider or its series is unknown. */
    private static Plot plot(String provider, String series, String max, List<Sample> samples) {
        int n = samples.size();
        double[] v = new double[n];
        double limit = max == null || max.isEmpty() ? 0 : Long.parseLong(max) / MB;
        switch (provider) {
            case "memory":
                if (series == null || !samples.get(n - 1).pools.containsKey(series)) {
                    return null;
                }
                for (int i = 0; i < n; i++) {
                    long[] pool = samples.get(i).pools.get(series);
                    v[i] = pool == null ? 0 : pool[0] / MB;
                    limit = limit > 0 ? limit : pool == null ? 0 : pool[1] / MB;
                }
                return new Plot(v, limit, series + " (MB)");
            case "os_cpu":
                for (int i = 0; i < n; i++) {
                    v[i] = samples.get(i).cpu * 100;
                }
                return new Plot(v, 100, "CPU (%)");
            case "os_memory":
            case "os_swap":
                boolean mem = provider.equals("os_memory");
                for (int i = 0; i < n; i++) {
                    v[i] = (mem ? samples.get(i).memUsed : samples.get(i).swapUsed) / MB;
                }
                limit = limit > 0 ? limit : (mem ? samples.get(n - 1).memTotal : samples.get(n - 1).swapTotal) / MB;
                return new Plot(v, limit, (mem ? "Memory" : "Swap") + " used (MB)");
            case "total_req":
            case "app_req":
                return rate(samples, provider.startsWith("app") ? series : "", 0, "Requests per minute");
            case "total_errors":
            case "app_errors":
                return rate(samples, provider.startsWith("app") ? series : "", 1, "Errors per minute");
            case "total_avg_proc_time":
            case "app_avg_proc_time":
                return rate(samples, provider.startsWith("app") ? series : "", 2, "Average time (ms)");
            default:
                return null;
        }
    }

    /** Per minute changes of a request figure of a context, or the average time per request for field 2. */
    private static Plot rate(List<Sample> samples, String context, int field, String label) {
        if (context == null) {
            return null;
        }
        double[] v = new double[samples.size()];
        for (int i = 1; i < v.length; i++) {
            long[] a = samples.get(i - 1).requests.getOrDefault(context, new long[3]);
            long[] b = samples.get(i).requests.getOrDefault(context, new long[3]);
            long count = b[0] - a[0];
            if (field == 2) {
                v[i] = count == 0 ? 0 : (b[2] - a[2]) / 1e6 / count;
            } else {
                v[i] = (b[field] - a[field]) * 60000.0 / (samples.get(i).time - samples.get(i - 1).time);
            }
        }
        return new Plot(v, 0, context.isEmpty() ? label : label + " of " + context);
    }

    private static BufferedImage draw(List<Sample> samples, Plot plot, int w, int h, boolean legend) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        double top = plot.top;
        for (double d : plot.values) {
            top = Math.max(top, d * 1.1);
        }
        top = top > 0 ? top : 1;
        int x0 = 44;
        int y0 = legend ? 16 : 6;
        int pw = w - x0 - 6;
        int ph = h - y0 - 14;
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
        for (int i = 0; i <= 4; i++) {
            int y = y0 + ph - ph * i / 4;
            g.setColor(new Color(225, 225, 225));
            g.drawLine(x0, y, x0 + pw, y);
            g.setColor(Color.DARK_GRAY);
            String label = String.format(top * i / 4 >= 10 ? "%.0f" : "%.1f", top * i / 4);
            g.drawString(label, x0 - 4 - g.getFontMetrics().stringWidth(label), y + 3);
        }
        g.drawString("-5 min", x0, h - 3);
        g.drawString("now", x0 + pw - g.getFontMetrics().stringWidth("now"), h - 3);
        if (legend) {
            g.drawString(plot.label, x0, 11);
        }
        long now = samples.get(samples.size() - 1).time;
        Path2D.Double line = new Path2D.Double();
        for (int i = 0; i < plot.values.length; i++) {
            double x = x0 + pw * (1 - (now - samples.get(i).time) / (double) (KEEP * PERIOD));
            double y = y0 + ph - ph * Math.min(plot.values[i], top) / top;
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        g.setColor(new Color(40, 90, 170));
        g.setStroke(new BasicStroke(1.5f));
        g.draw(line);
        g.dispose();
        return image;
    }

    private static int size(String value, int dflt, int max) {
        try {
            return value == null ? dflt : Math.max(20, Math.min(max, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
