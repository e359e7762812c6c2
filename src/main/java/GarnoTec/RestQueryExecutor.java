/*
 * Reads one page of a REST resource into rows. prepare binds the query context, starts empty
 * options and URLs, and takes the connection properties from the context's "properties". execute
 * then chooses the URL, sends the GET through get and read, and queues any "@odata.nextLink" with
 * the context's page provider. It flattens each returned item into a new row and passes it to
 * transformRow, which by default appends the row to the context bound by prepare. prepare must run
 * before execute, because get reads properties and transformRow reads the stored context.
 */
package GarnoTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one page of a REST resource: builds the URL, sends the GET, turns the JSON answer into
 * flat rows and hands each row to transformRow.
 */
public abstract class RestQueryExecutor {

    protected Settings     options;
    protected Settings     properties;
    protected String       protocolVersion;
    protected boolean      pagingEnabled;
    protected boolean      batchEnabled;
    protected boolean      cacheEnabled;
    protected QueryBuilder queryBuilder;
    protected String       requestUrl;
    protected String       firstPageUrl;
    protected String       responseKind;
    protected String       fetchMode;
    protected String       dateFormat;
    /**
     * Set only by prepare; transformRow writes to this context, not to the one passed to execute.
     */
    private   QueryContext context;

    /**
     * Starts a page with fresh options, the connection properties of the context and no URL.
     */
    public void prepare(QueryContext pContext) {
        context = pContext;
        options = new Settings();
        properties = (Settings) pContext.get("properties");
        // Empty URLs make execute fall back to the table's default path unless a subclass sets
        // requestUrl after prepare.
        requestUrl = "";
        firstPageUrl = "";
    }

    public void setDateFormat(String format) {
        dateFormat = format;
    }

    /**
     * Reads the page: "rows@next" when set, else requestUrl, else the table's default path.
     */
    public void execute(QueryContext pContext) throws QueryException {
        // The caller stores the next page's link here between pages, so from the second page on it
        // takes precedence over requestUrl and the default path.
        String url = pContext.getString("rows@next");
        if (TextUtil.isNullOrEmpty(url)) {
            // Example: tablename "drives" gives baseUrl + "me/drives"; an unknown or missing
            // tablename makes defaultPath throw code "400".
            url = TextUtil.isNullOrEmpty(requestUrl) ? OneDriveConfig.baseUrl + defaultPath(options.get("tablename")) : requestUrl;
        }

        JSONObject document = get(url);
        // A missing link gives "", so the last page's rows carry an empty "meta:nextpage".
        String nextLink = document.optString("@odata.nextLink", "");
        // With paging off, the link is still recorded in each row but no further page is queued,
        // so only this page is read.
        if (pagingEnabled && !TextUtil.isNullOrEmpty(nextLink)) {
            ((PageProvider) pContext.get("pageprovider")).addPage(nextLink);
        }

        String paths = options.get("setcustompaths");
        // A set "setcustompaths" decides alone: only "/json" keeps the whole document. Otherwise a
        // Singleton answer or the drives table does. Example: for "drives" the whole answer
        // becomes one row with keys such as value_0_id.
        boolean whole = paths != null ? "/json".equals(paths)
                : TextUtil.equalsIgnoreCase(responseKind, "Singleton") || TextUtil.equalsIgnoreCase(options.get("tablename"), "drives");
        JSONArray items = whole ? new JSONArray().put(document) : document.optJSONArray("value");
        // An answer without a "value" array gives no rows and no error.
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            DataRow row = RowFactory.create();
            flatten(row, "", items.get(i));
            // The "meta:" prefix keeps this value out of the columns of SELECT *.
            row.set("meta:nextpage", nextLink);
            transformRow(row);
        }
    }

    /**
     * The row joins the results of the query.
     */
    public void transformRow(DataRow row) throws QueryException {
        // The hook that subclasses override to reshape or drop rows; the base adds each row
        // unchanged.
        context.getRows().add(row);
    }

    private static String defaultPath(String table) throws QueryException {
        // Names are matched ignoring case; a null table falls to the default case and is reported
        // as "Unknown table: null".
        String name = table == null ? "" : table.toLowerCase();
        switch (name) {
            case "drives":
                return "me/drives";
            case "permissions":
                return "me/drive/root/permissions";
            case "users":
                return "users";
            case "files":
            case "folders":
            case "sharedresources":
            case "fileversions":
                return "me/drive/root/children";
            default:
                throw new QueryException("400", "Unknown table: " + table);
        }
    }

    /**
     * Sends the GET and parses the JSON answer; an error answer becomes a QueryException that
     * names Graph's error code and message.
     */
    private JSONObject get(String url) throws QueryException {
        try {
            HttpURLConnection http = (HttpURLConnection) URI.create(url).toURL().openConnection();
            http.setRequestProperty("Accept", "application/json");
            // The bearer header is sent only for a non-empty token; prepare must have found a
            // Settings under "properties".
            if (!TextUtil.isNullOrEmpty(properties.get("OAuthAccessToken"))) {
                http.setRequestProperty("Authorization", "Bearer " + properties.get("OAuthAccessToken"));
            }
            int status = http.getResponseCode();
            // Any 2xx status is success; the error stream can be null, which read turns into "".
            boolean ok = status >= 200 && status < 300;
            String body = read(ok ? http.getInputStream() : http.getErrorStream());
            if (ok) {
                return new JSONObject(body);
            }
            JSONObject error = null;
            try {
                // An empty or non-JSON error body throws JSONException here; that leaves error
                // null and leads to the plain HTTP message.
                error = new JSONObject(body).optJSONObject("error");
            } catch (JSONException exc) {
                // not a Graph error document
            }
            if (error != null) {
                // Example: status 404 with {"error":{"code":"c","message":"m"}} gives a
                // QueryException with code "404" and message "[c] m".
                throw new QueryException(String.valueOf(status), "[" + error.optString("code") + "] " + error.optString("message"));
            }
            throw new QueryException(String.valueOf(status), "HTTP protocol error. " + status + " " + http.getResponseMessage());
        } catch (IOException | IllegalArgumentException | JSONException exc) {
            throw new QueryException("500", "Request to " + url + " failed: " + TextUtil.getMessage(exc));
        }
    }

    private static String read(InputStream input) throws IOException {
        // A null stream gives "".
        if (input == null) {
            return "";
        }
        // try-with-resources closes the response stream even when the copy fails.
        try (InputStream in = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Nested keys are joined with "_", array elements by their index: folder_childCount,
     * value_0_id.
     */
    private static void flatten(DataRow row, String prefix, Object value) {
        // Example: {"folder":{"childCount":3}} recurses with prefix "folder_", then
        // "folder_childCount_", and the scalar is stored as "folder_childCount" = "3".
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : object.keySet()) {
                flatten(row, prefix + key + "_", object.get(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                flatten(row, prefix + i + "_", array.get(i));
            }
        } else if (prefix.length() > 0) {
            row.set(prefix.substring(0, prefix.length() - 1), JSONObject.NULL.equals(value) ? null : value.toString());
        }
    }
}
