/*
 * Stand-in, not the product: stands in for the repository (registry) service behind the console's
 * Repository tab and its item pickers. Workspaces hold artifacts, artifacts hold versions; all in memory,
 * starting with the workspaces /Applications and /Provisioning. Also keeps the files posted to
 * /console/artifactUpload.form (see ArtifactUploadServlet).
 */
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RegistryService;
import org.mule.galaxy.repository.rpc.WApprovalMessage;
import org.mule.galaxy.repository.rpc.WPolicyException;
import org.mule.galaxy.repository.rpc.WType;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class RegistryServiceImpl extends RemoteServiceServlet implements RegistryService {

    private static final WType WORKSPACE = new WType("workspace", "Workspace");
    private static final WType ARTIFACT = new WType("artifact", "Artifact");
    private static final WType VERSION = new WType("artifactVersion", "Artifact Version");
    private static final List<WType> TYPES = Arrays.asList(WORKSPACE, ARTIFACT, VERSION);

    /** A repository item; the root has no parent and the path "/". */
    private static final class Item {
        final String id = String.valueOf(IDS.incrementAndGet());
        final String name;
        final Item parent;
        final WType type;
        final Map<String, Serializable> properties = new HashMap<>();
        final List<Item> children = new ArrayList<>();

        Item(Item parent, String name, WType type) {
            this.parent = parent;
            this.name = name;
            this.type = type;
            if (parent != null) {
                parent.children.add(this);
            }
        }

        String path() {
            return parent == null ? "/" : (parent.parent == null ? "" : parent.path()) + "/" + name;
        }

        Item child(String childName) {
            for (Item c : children) {
                if (c.name.equals(childName)) {
                    return c;
                }
            }
            return null;
        }
    }

    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Item ROOT = new Item(null, "", WORKSPACE);
    private static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();
    private static final AtomicInteger FILE_IDS = new AtomicInteger();

    static {
        new Item(ROOT, "Applications", WORKSPACE);
        new Item(ROOT, "Provisioning", WORKSPACE);
    }

    /** The bytes of the file uploaded for the artifact version at this path, or null. */
    public static byte[] fileOfVersion(String path) {
        synchronized (ROOT) {
            Item version = find(path);
            Serializable fileId = version == null ? null : version.properties.get("artifact");
            return fileId == null ? null : uploadedFile(fileId.toString());
        }
    }

    /** The path of the artifact version with this id, or null. */
    static String versionPath(String itemId) {
        synchronized (ROOT) {
            Item item = itemId == null ? null : byId(ROOT, itemId);
            return item == null || item.type != VERSION ? null : item.path();
        }
    }

    /** The bytes posted to /console/artifactUpload.form under this file id, or null. */
    public static byte[] uploadedFile(String fileId) {
        return UPLOADS.get(fileId);
    }

    /** Keeps uploaded bytes and returns their new file id. */
    public static String storeUpload(byte[] bytes) {
        String fileId = "file" + FILE_IDS.incrementAndGet();
        UPLOADS.put(fileId, bytes);
        return fileId;
    }

    public List<WType> getTypes() {
        return new ArrayList<>(TYPES);
    }

    public ItemInfo getItem(String path) throws ItemNotFoundException {
        synchronized (ROOT) {
            Item item = existing(path);
            ItemInfo info = info(item, 0);
            for (Item c : item.children) {
                info.getItems().add(info(c, 0));
            }
            return info;
        }
    }

    public Collection<ItemInfo> getItemsInPath(String path) throws ItemNotFoundException {
        return children(path, 0);
    }

    public Collection<ItemInfo> getItemsWithAllChildren(String path) throws ItemNotFoundException {
        return children(path, Integer.MAX_VALUE);
    }

    public Collection<ItemInfo> suggestItems(String query, String type, String rootPath) {
        String q = query == null ? "" : query.toLowerCase();
        List<Item> found = new ArrayList<>();
        synchronized (ROOT) {
            collect(ROOT, type, q, found);
        }
        String root = rootPath == null ? "" : rootPath;
        found.sort(Comparator.comparing((Item i) -> !(root.length() > 0 && isUnder(i.path(), root)))
                       .thenComparing(Item::path));
        List<ItemInfo> result = new ArrayList<>();
        for (Item i : found) {
            result.add(info(i, 0));
        }
        return result;
    }

    public String addVersionedItem(String parentPath, String name, String version, String lifecycle, String typeId,
                                   String versionTypeId, Map<String, Serializable> properties,
                                   Map<String, Serializable> versionProperties)
            throws ItemExistsException, ItemNotFoundException {
        WType type = type(typeId);
        WType versionType = type(versionTypeId);
        if (!validName(name) || !validName(version)) {
            throw new IllegalArgumentException("A name or version is empty or holds a '/'");
        }
        synchronized (ROOT) {
            Item parent = find(parentPath);
            if (parent == null || parent.type != WORKSPACE) {
                throw new ItemNotFoundException();
            }
            Item item = parent.child(name);
            if (item == null) {
                item = new Item(parent, name, type);
                if (properties != null) {
                    item.properties.putAll(properties);
                }
            } else if (item.type != type || item.child(version) != null) {
                throw new ItemExistsException();
            }
            Item v = new Item(item, version, versionType);
            if (versionProperties != null) {
                v.properties.putAll(versionProperties);
            }
            return v.id;
        }
    }

    public void delete(List<String> itemIds) throws ItemNotFoundException, WPolicyException {
        Map<Item, ItemInfo> items = new LinkedHashMap<>();
        synchronized (ROOT) {
            for (String id : itemIds) {
                Item item = byId(ROOT, id);
                if (item == null || item == ROOT) {
                    throw new ItemNotFoundException();
                }
                items.put(item, info(item, 0));
            }
        }
        // Asked without holding the repository's lock, so the deployments' lock is never taken inside it.
        Map<ItemInfo, Collection<WApprovalMessage>> failures = new LinkedHashMap<>();
        for (Map.Entry<Item, ItemInfo> entry : items.entrySet()) {
            ItemInfo info = entry.getValue();
            List<WApprovalMessage> messages = new ArrayList<>();
            for (String[] deployment : TcatServiceImpl.deploymentsUsing(info.getPath())) {
                messages.add(new WApprovalMessage("USED_IN_DEPLOYMENT",
                                                  new ArrayList<>(Arrays.asList(deployment[0], deployment[1]))));
            }
            // An item given the property "policy.refusal" is refused by another policy, with that message.
            Serializable refusal = entry.getKey().properties.get("policy.refusal");
            if (refusal != null) {
                messages.add(new WApprovalMessage((String) refusal, new ArrayList<>()));
            }
            if (!messages.isEmpty()) {
                failures.put(info, messages);
            }
        }
        if (!failures.isEmpty()) {
            throw new WPolicyException(failures);
        }
        synchronized (ROOT) {
            for (Item item : items.keySet()) {
                item.parent.children.remove(item);
            }
        }
    }

    private static Collection<ItemInfo> children(String path, int depth) throws ItemNotFoundException {
        synchronized (ROOT) {
            List<ItemInfo> result = new ArrayList<>();
            for (Item c : existing(path).children) {
                result.add(info(c, depth));
            }
            return result;
        }
    }

    /** The item's info with its descendants down to the given depth (0: none). */
    private static ItemInfo info(Item item, int depth) {
        ItemInfo info = new ItemInfo(item.id, item.name, item.path(), item.type.getName());
        if (depth > 0) {
            for (Item c : item.children) {
                info.getItems().add(info(c, depth - 1));
            }
        }
        return info;
    }

    private static void collect(Item item, String type, String query, List<Item> found) {
        for (Item c : item.children) {
            if ((type == null || c.type.getName().equalsIgnoreCase(type)) && c.path().toLowerCase().contains(query)) {
                found.add(c);
            }
            collect(c, type, query, found);
        }
    }

    private static boolean isUnder(String path, String root) {
        return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
    }

    private static Item find(String path) {
        Item item = ROOT;
        for (String name : (path == null ? "" : path).split("/")) {
            if (name.length() > 0) {
                item = item.child(name);
                if (item == null) {
                    return null;
                }
            }
        }
        return item;
    }

    private static Item existing(String path) throws ItemNotFoundException {
        Item item = find(path);
        if (item == null) {
            throw new ItemNotFoundException();
        }
        return item;
    }

    private static Item byId(Item item, String id) {
        if (item.id.equals(id)) {
            return item;
        }
        for (Item c : item.children) {
            Item found = byId(c, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WType type(String typeId) {
        for (WType t : TYPES) {
            if (t.getId().equals(typeId)) {
                return t;
            }
        }
        throw new IllegalArgumentException("No item type with id " + typeId);
    }

    private static boolean validName(String name) {
        return name != null && name.trim().length() > 0 && !name.contains("/");
    }
}
