// Stand-in for Microsoft Graph (it is not Microsoft Graph): a small local HTTP server that answers
// the Graph v1.0 OneDrive requests this project's JDBC driver sends, from a JSON data file
// (stubs/graph-data.json; format in DESIGN.md, "Graph stand-in"). Written from the design only.
//
// Run: java -cp target/onedrive-jdbc.jar stubs/graph/GraphStandIn.java <port> <data.json> [pageSize]
// In tests: GraphStandIn.start(0, "stubs/graph-data.json", 2), getPort(), stop().
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphStandIn {

    private static final String PREFIX = "/v1.0/";

    /** One item of a drive and the id of its parent item (null for the root). */
    private record Node(JSONObject data, String parentId) { }

    /** An error answered with Graph's error body. */
    private static final class GraphError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        GraphError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        JSONObject body() {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", getMessage()));
        }
    }

    private static GraphError itemNotFound() {
        return new GraphError(404, "itemNotFound", "The resource could not be found.");
    }

    private static GraphError userNotFound() {
        return new GraphError(404, "ResourceNotFound", "User not found.");
    }

    private final HttpServer server;
    private final int pageSize;
    private final String me;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> drives = new LinkedHashMap<>();
    private final Map<String, Map<String, Node>> items = new HashMap<>(); // drive id -> item id -> node

    private GraphStandIn(int port, String dataFile, int pageSize) throws IOException {
        this.pageSize = pageSize;
        JSONObject data = new JSONObject(Files.readString(Path.of(dataFile), StandardCharsets.UTF_8));
        me = data.getString("me");
        for (Object u : data.getJSONArray("users")) {
            users.put(((JSONObject) u).getString("id"), (JSONObject) u);
        }
        for (Object d : data.getJSONArray("drives")) {
            JSONObject drive = (JSONObject) d;
            drives.put(drive.getString("id"), drive);
            Map<String, Node> byId = new HashMap<>();
            index(byId, drive.getJSONObject("root"), null);
            items.put(drive.getString("id"), byId);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private static void index(Map<String, Node> byId, JSONObject item, String parentId) {
        byId.put(item.getString("id"), new Node(item, parentId));
        JSONArray children = item.optJSONArray("children");
        if (children != null) {
            for (Object child : children) {
                index(byId, (JSONObject) child, item.getString("id"));
            }
        }
    }

    /** Starts serving http://127.0.0.1:port/v1.0/ (port 0 = any free port). */
    public static GraphStandIn start(int port, String dataFile, int pageSize) throws IOException {
        return new GraphStandIn(port, dataFile, pageSize);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: GraphStandIn <port> <data.json> [pageSize]");
            System.exit(2);
        }
        GraphStandIn s = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 200);
        System.out.println("Graph stand-in serving http://127.0.0.1:" + s.getPort() + PREFIX);
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        System.out.println(ex.getRequestMethod() + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        int status = 200;
        Object body;
        try {
            String path = uri.getPath();
            if (!path.startsWith(PREFIX)) {
                throw itemNotFound();
            }
            List<String> segments = new ArrayList<>(Arrays.asList(path.substring(PREFIX.length()).split("/")));
            segments.removeIf(String::isEmpty);
            // Every request method is answered the same way, so a DELETE or POST to an item
            // returns the item as a GET would. Microsoft Graph acts on the method.
            body = route(ex, segments);
            for (String p : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
                String[] kv = p.split("=", 2);
                // Only $select is applied. $top is ignored here, whereas Microsoft Graph uses it
                // to size the page.
                if (kv.length > 1 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("$select")) {
                    body = select((JSONObject) body, URLDecoder.decode(kv[1], StandardCharsets.UTF_8).split(","));
                }
            }
        } catch (GraphError e) {
            status = e.status;
            body = e.body();
        } catch (IllegalArgumentException e) {
            status = 400;
            body = new GraphError(400, "invalidRequest", "Invalid request: " + e.getMessage()).body();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange ex, List<String> s) {
        if (s.isEmpty()) {
            throw itemNotFound();
        }
        if (s.get(0).equals("drives") && s.size() >= 2) {
            JSONObject drive = drives.get(s.get(1));
            if (drive == null) {
                throw itemNotFound();
            }
            return driveRoute(ex, drive, s.subList(2, s.size()));
        }
        if (s.get(0).equals("users") && s.size() == 1) {
            return page(ex, new JSONArray(users.values()));
        }
        String userId;
        List<String> rest;
        if (s.get(0).equals("me")) {
            userId = me;
            rest = s.subList(1, s.size());
        } else if (s.get(0).equals("users")) {
            userId = s.get(1);
            if (!users.containsKey(userId)) {
                throw userNotFound();
            }
            rest = s.subList(2, s.size());
        } else {
            throw itemNotFound();
        }
        if (rest.isEmpty()) {
            return users.get(userId);
        }
        if (rest.size() == 1 && rest.get(0).equals("drives")) {
            JSONArray owned = new JSONArray();
            for (JSONObject drive : drives.values()) {
                if (userId.equals(drive.optString("owner"))) {
                    owned.put(renderDrive(drive));
                }
            }
            return page(ex, owned);
        }
        if (rest.get(0).equals("drive")) {
            for (JSONObject drive : drives.values()) {
                if (userId.equals(drive.optString("owner"))) {
                    return driveRoute(ex, drive, rest.subList(1, rest.size()));
                }
            }
        }
        throw itemNotFound();
    }

    /** s: what follows the drive: nothing, root[/...] or items/{id}[/...]. */
    private Object driveRoute(HttpExchange ex, JSONObject drive, List<String> s) {
        if (s.isEmpty()) {
            return renderDrive(drive);
        }
        String driveId = drive.getString("id");
        Map<String, Node> byId = items.get(driveId);
        Node node;
        List<String> rest;
        // Path-based addressing such as root:/a.txt: gives itemNotFound here, because the segment
        // is root: rather than root. Microsoft Graph resolves such paths.
        if (s.get(0).equals("root")) {
            node = byId.get(drive.getJSONObject("root").getString("id"));
            rest = s.subList(1, s.size());
        } else if (s.get(0).equals("items") && s.size() >= 2) {
            node = byId.get(s.get(1));
            rest = s.subList(2, s.size());
        } else {
            throw itemNotFound();
        }
        if (node == null || rest.size() > 1) {
            throw itemNotFound();
        }
        if (rest.isEmpty()) {
            return renderItem(driveId, node);
        }
        switch (rest.get(0)) {
            case "children": {
                JSONArray children = new JSONArray();
                JSONArray given = node.data().optJSONArray("children");
                if (given != null) {
                    for (Object child : given) {
                        children.put(renderItem(driveId, byId.get(((JSONObject) child).getString("id"))));
                    }
                }
                return page(ex, children);
            }
            case "versions":
            case "permissions": {
                JSONArray given = node.data().optJSONArray(rest.get(0));
                return page(ex, given == null ? new JSONArray() : given);
            }
            default:
                throw itemNotFound();
        }
    }

    /**
     * Graph's $select: the object answered, or each entry of its value list, keeps only the named
     * top-level properties, names matched without regard to case.
     */
    private static JSONObject select(JSONObject body, String[] names) {
        JSONArray value = body.optJSONArray("value");
        if (value == null) {
            JSONObject kept = new JSONObject();
            for (String key : body.keySet()) {
                for (String name : names) {
                    if (key.equalsIgnoreCase(name.trim())) {
                        kept.put(key, body.get(key));
                    }
                }
            }
            return kept;
        }
        JSONArray entries = new JSONArray();
        for (Object entry : value) {
            entries.put(entry instanceof JSONObject ? select((JSONObject) entry, names) : entry);
        }
        return body.put("value", entries); // page() made this object: its list may be replaced
    }

    private JSONObject renderItem(String driveId, Node node) {
        JSONObject d = node.data();
        JSONObject o = new JSONObject().put("id", d.getString("id"));
        if (d.has("name")) {
            o.put("name", d.get("name"));
        }
        if (d.has("size")) {
            o.put("size", d.get("size"));
        }
        if (d.has("createdBy")) {
            o.put("createdBy", userRef(d.getString("createdBy")));
        }
        JSONObject parent = new JSONObject().put("driveId", driveId);
        if (node.parentId() != null) {
            parent.put("id", node.parentId());
        }
        o.put("parentReference", parent);
        JSONArray children = d.optJSONArray("children");
        if (children != null) {
            o.put("folder", new JSONObject().put("childCount", children.length()));
        } else {
            // Every file gets the mimeType application/octet-stream whatever its name, whereas
            // Microsoft Graph reports the file's actual type.
            o.put("file", new JSONObject().put("mimeType", "application/octet-stream"));
        }
        if (d.has("shared")) {
            o.put("shared", new JSONObject().put("scope", d.get("shared")));
        }
        return o;
    }

    private JSONObject renderDrive(JSONObject d) {
        JSONObject o = new JSONObject()
                .put("id", d.getString("id"))
                .put("name", d.opt("name"))
                .put("driveType", d.opt("driveType"))
                .put("owner", userRef(d.getString("owner")));
        if (d.has("quota")) {
            o.put("quota", d.get("quota"));
        }
        return o;
    }

    private JSONObject userRef(String userId) {
        JSONObject user = new JSONObject().put("id", userId);
        JSONObject known = users.get(userId);
        if (known != null) {
            user.put("displayName", known.opt("displayName"));
        }
        return new JSONObject().put("user", user);
    }

    /**
     * One page of a list: pageSize entries from offset $skiptoken, and an @odata.nextLink (the
     * request URL as received, with $skiptoken replaced or added) when more follow.
     */
    private JSONObject page(HttpExchange ex, JSONArray all) {
        String rawQuery = ex.getRequestURI().getRawQuery();
        List<String> params = new ArrayList<>();
        int from = 0;
        int tokenAt = -1;
        if (rawQuery != null) {
            for (String p : rawQuery.split("&")) {
                if (p.isEmpty()) {
                    continue;
                }
                String[] kv = p.split("=", 2);
                if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("$skiptoken")) {
                    // The skip token here is a plain entry offset, so a non-numeric one raises
                    // NumberFormatException and gets a 400 answer. Microsoft Graph's tokens are
                    // opaque strings.
                    from = Integer.parseInt(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                    tokenAt = params.size();
                }
                params.add(p);
            }
        }
        int to = Math.min(all.length(), from + pageSize);
        JSONArray value = new JSONArray();
        for (int i = from; i < to; i++) {
            value.put(all.get(i));
        }
        // Pages carry only value and, when more entries follow, @odata.nextLink. No @odata.context
        // is added, unlike in Microsoft Graph's answers.
        JSONObject o = new JSONObject().put("value", value);
        if (to < all.length()) {
            String token = "$skiptoken=" + to;
            if (tokenAt >= 0) {
                params.set(tokenAt, token);
            } else {
                params.add(token);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = "127.0.0.1:" + getPort();
            }
            // The next link uses http and the request's Host header, whereas Microsoft Graph links
            // to its own https endpoint.
            o.put("@odata.nextLink", "http://" + host + ex.getRequestURI().getRawPath() + "?" + String.join("&", params));
        }
        return o;
    }
}
