/*
 * Static helpers for the client UI. They build HTML error summaries for bulk server actions,
 * convert environment variables between maps, lists and bean models, and return XTemplate markup
 * through JSNI. They also collect the selected servers and derive or check web-application context
 * paths. getBulkItemExceptionMessage calls getExceptionMessage once per failure, and
 * getExceptionMessage falls back to format for exception types it does not recognise. There are no
 * fields, so each method depends only on its arguments.
 */
package com.garletia.tcat.client.util;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.garletia.tcat.AssociatedWithPackageException;
import com.garletia.tcat.EnvironmentVariable;
import com.garletia.tcat.Server;
import com.garletia.tcat.dto.ApplicationRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.web.rpc.ItemExistsException;

public final class TcatUIUtil {

    /**
     * Emits one list item per entry in exceptions, in the map's iteration order, looking up each
     * id in idAndName (the shape getSelectedServers returns). The action is placed after "errors",
     * so "deploying" reads "There were errors deploying the selected servers:".
     */
    public static String getBulkItemExceptionMessage(
            final String action,
            final String generalExceptionPreface,
            final Map<String, String> idAndName,
            final Map<String, Exception> exceptions) {
        
        String html = "<div>There were errors " + action + " the selected servers:</div><ul>";
        for (Map.Entry<String, Exception> entry : exceptions.entrySet()) {
            Exception value = entry.getValue();

            html += "<li>";
            String name = idAndName.get(entry.getKey());

            html += getExceptionMessage(value, name, generalExceptionPreface);
            html += "</li>";
        }
        html += "</ul>";

        return html;
    }


    /**
     * Known exception types get a fixed sentence naming the server. Any other throwable gets the
     * preface with {0} filled in, then ": " and its message: preface "Could not start {0}", name
     * "web1" and message "timeout" give "Could not start web1: timeout".
     */
    public static String getExceptionMessage(final Throwable value, final String name,
                                             final String generalExceptionPreface) {
        if (value instanceof AlreadyPairedException) {
            return "Server " + name + " has already been paired by another Tcat instance";
        } else if (value instanceof ItemExistsException) {
            return "There is already a server named " + name;
        } else if (value instanceof AssociatedWithPackageException) {
            return "The server " + name + " cannot be unregistered until it is removed from all deployments.";
        } else {
            return format(generalExceptionPreface, name) + ": " + value.getMessage();
        }
    }

    /**
     * Replaces each literal "{i}" with args[i], in index order, so an argument that itself
     * contains "{1}" is replaced again on the next pass. Placeholders with no matching argument
     * are left as written.
     */
    private static String format(String template, String ... args) {
        // quick"n'dirty
        for (int i = 0; i < args.length; i++) {
            template = template.replace("{" + i + "}", args[i]);
        }
        return template;
    }


    /**
     * One EnvironmentVariable per map entry, in the map's iteration order.
     */
    public static List<EnvironmentVariable> toEnvironmentVariables(Map<String, String> ev) {
        List<EnvironmentVariable> list = new ArrayList<EnvironmentVariable>();
        for (Map.Entry<String, String> entry : ev.entrySet()) {
            list.add(new EnvironmentVariable(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    /**
     * Reverse of toEnvironmentVariables; when names repeat, the later variable's value overwrites
     * the earlier one.
     */
    public static Map<String, String> fromEnvironmentVariables(List<EnvironmentVariable> ev) {
        Map<String, String> map = new HashMap<String, String>();
        for (EnvironmentVariable variable : ev) {
            map.put(variable.getName(), variable.getValue());
        }
        return map;
    }

    /**
     * Same as fromEnvironmentVariables after unwrapping each BeanModel; every wrapped bean must be
     * an EnvironmentVariable or the cast throws ClassCastException.
     */
    public static Map<String, String> fromBeanModelEnvironmentVariables(List<BeanModel> ev) {
        Map<String, String> map = new HashMap<String, String>();
        for (BeanModel model : ev) {
            EnvironmentVariable variable = (EnvironmentVariable) model.getBean();
            map.put(variable.getName(), variable.getValue());
        }
        return map;
    }


    /**
     * The tpl for="." loop emits one table row per record, showing a server icon and the record's
     * name field.
     */
    public native static String getServerTemplate()/*-{
        return [
                    '<table cellspacing="0" border="0" width="100%">',
                        '<tpl for=".">',
                        '<tr>',
                            '<td style="" width="19"><span><img src="images/icons/server.gif"/></span></td>',
                            '<td>',
                                '<span class="title">{name}</span>',
                            '</td>',
                        '</tr>',
                        '</tpl>',
                    '</table>'
                ].join("");
    }-*/;


    /**
     * Same loop as the server template, with two cells per row for the record's name and value
     * fields.
     */
    public static native String getVariableTemplate()/*-{
        return [
             '<table cellspacing="0" border="0" width="100%">',
                 '<tpl for=".">',
                 '<tr>',
                    '<td>',
                        '<span class="title">{name}</span>',
                    '</td>',
                    '<td>',
                        '<span class="title">{value}</span>',
                    '</td>',
                 '</tr>',
                 '</tpl>',
             '</table>'
         ].join("");
    }-*/;


    /**
     * Keyed by server id, so selected beans sharing an id collapse to the last one's name.
     */
    public static Map<String, String> getSelectedServers(final List<BeanModel> selected) {
        Map<String, String> ids = new HashMap<String, String>();
        for (BeanModel model : selected) {
            Server server = model.getBean();
            ids.put(server.getId(), server.getName());
        }
        return ids;
    }

    /**
     * Strips only one leading slash: "/shop" gives "shop", "//a" gives "/a", and "shop" or "" come
     * back unchanged.
     */
    public static String contextToName(final String context) {
        if (context.indexOf("/") == 0) {
            return context.substring(1);
        } else {
            return context;
        }
    }

    public static String createContextFromWebapp(String name) {
        if (name != null) {
            // Any last dot counts as the extension, so "app.v2" becomes "app"; with no dot the
            // whole name is kept.
            int idx = name.lastIndexOf('.');
            if (idx == -1) {
                idx = name.length();
            }
            name = name.substring(0, idx);
            // "##" is parked as "@@" so the single-'#' replace leaves it alone; a name that
            // already contains "@@" therefore comes out with "##".
            name = name.replaceAll("##", "@@");
            name = name.replace('#', '/');
            name = name.replaceAll("@@", "##");
            if (name.equals("ROOT") || name.equals("/ROOT")) {
                // this is the root context
                name = "/";
            }

            // An empty result, as from ".war", becomes "/".
            if (name.length() < 1 || name.charAt(0) != '/') {
                name = '/' + name;
            }
        }
        return name;
    }

    /**
     * Returns false at the first context path already seen, comparing with equals, so two null
     * paths also count as a duplicate; an empty list is unique.
     */
    public static boolean isUniqueContext(List<ApplicationRef> appRefs) {
        List<String> contexts = new ArrayList<String>();
        for (ApplicationRef app : appRefs) {
            String contextPath = app.getContextPath();
            if (contexts.contains(contextPath)) {
                return false;
            } else {
                contexts.add(contextPath);
            }
        }
        return true;
    }
}
