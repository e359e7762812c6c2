/*
 * Lists drive content through a REST service for the files, folders, shared resources,
 * permissions, drives, file versions and users tables. initialize picks the request URL from the
 * criteria and connection properties, then runs the base executor, rethrowing not-found errors as
 * NoDataException. Each response row passes through transformRow, which emits rows and, for
 * folders, queues child-listing pages to walk the folder tree down to DirectoryRetrievalDepth. The
 * depth of each queued or continued listing is kept in depthById, which is stored in the context
 * so a later initialize can read the next-page link and restore currentDepth.
 */
package GarnoTec;

import java.util.HashMap;

public class OneDriveQuery extends RestQueryExecutor implements RowTransformer {

    protected  Query        query      = null;
    protected  QueryContext          context    = null;
    protected  String          tableName  = null;
    /**
     * Deepest child listing that may be queued, from DirectoryRetrievalDepth with 5 by default; -1
     * removes the limit in enqueueChildren.
     */
    private int                maxDepth            = 0;
    /**
     * Depth of the listing this page belongs to: 0 for the first request, otherwise restored in
     * initialize from depthById.
     */
    private  int                currentDepth        = 0;
    private  ResourceType       resourceType;
    /**
     * Maps a folder item id to the depth of its children listing; replaced by the map saved in the
     * context state when one exists.
     */
    private  HashMap<String,Integer> depthById      = new HashMap<String,Integer>();
    private OneDriveConfig               driveInfo;
    /**
     * Set by buildItemUrl when the criteria name one item; enqueueChildren then queues nothing.
     */
    private  boolean            isSingleton         = false;
    private boolean            includeFoldersWithFiles = false;
    private String             ownerId;
    /**
     * Column filled with ownerId on rows that lack it: owner_user_id for drives, createdby_user_id
     * otherwise; null when no owner is given.
     */
    private String             ownerColumn;

    @Override
    public void initialize(QueryContext pContext) throws QueryException {
        context = pContext;
        super.prepare(pContext);
        setDateFormat("yyyy-MM-dd'T'HH:mm:ss.fffZ");
        protocolVersion = "4.0";

        OneDriveConfig.configure(options, properties);
        driveInfo = new OneDriveConfig();
        driveInfo.load(properties);


        includeFoldersWithFiles = TextUtil.toBoolean(properties.get("IncludeFoldersWithFiles"), false);

        maxDepth = properties.getInt("DirectoryRetrievalDepth",5);
        query = (Query) context.get("query");
        pagingEnabled = true;
        batchEnabled = false;
        cacheEnabled = false;
        tableName = query.getTable().getName();
        resourceType = resolveType(tableName);
        // Every later lookup of id, owner and drive id reads values this builder extracts from the
        // criteria expression.
        queryBuilder  = new DriveQueryBuilder(context, query.getCriteria().getExpression());

        options.set("tablename", tableName);

        // a drive id in the criteria overrides the configured one for file versions
        if(TextUtil.equalsIgnoreCase(tableName, "fileversions") && ((DriveQueryBuilder)queryBuilder).whereValues.containsKey("driveid")) {
            driveInfo.setDriveId(((DriveQueryBuilder)queryBuilder).whereValues.get("driveid"));
        }

        String id = ((DriveQueryBuilder)queryBuilder).getId();
        if(TextUtil.equalsIgnoreCase(tableName, "Users")) {
            queryBuilder.exclude("ExpandAll");
        }

        // A criteria id switches to a single-item request, and buildItemUrl marks the query as a
        // singleton so no child pages are queued.
        if(!TextUtil.isNullOrEmpty(id)){
            buildItemUrl(id);
        }

        if(resourceType == ResourceType.PERMISSIONS)
        {
            options.set("setcustompaths", "/json/value");
        }

        // The owner value is the criteria value keyed by the resource type's name; when present,
        // transformRow writes it into ownerColumn.
        ownerId = ((DriveQueryBuilder)queryBuilder).getValue(TextUtil.nameOf(resourceType));
        if(!TextUtil.isNullOrEmpty(ownerId)){
            ownerColumn = resourceType == ResourceType.DRIVES ? "owner_user_id" : "createdby_user_id";
        }

        // With app-only authentication an item lookup needs an owner; for example an id with no
        // owner_user_id on drives fails with 400 naming that column.
        if(OneDriveConfig.isAppOnlyAuth(properties) && !TextUtil.isNullOrEmpty(id) && TextUtil.isNullOrEmpty(ownerId)){
            String ownerColumnToUse = TextUtil.equalsIgnoreCase(tableName, "drives") ? "owner_user_id" : "createdby_user_id";
            throw ErrorFactory.create("400", TextUtil.format("Column {0} is required", new String[]{ownerColumnToUse}), new Object[0]);
        }

        // Only these types are redirected to the owner's URL; users and unknown tables keep the
        // URL built so far.
        if(!TextUtil.isNullOrEmpty(ownerId) && (resourceType == ResourceType.FILES
                || resourceType == ResourceType.FOLDERS
                || resourceType == ResourceType.SHAREDRESOURCES
                || resourceType == ResourceType.DRIVES
                || resourceType == ResourceType.PERMISSIONS
                || resourceType == ResourceType.FILEVERSIONS)){
                buildUserUrl(id, ownerId);
        }

        // With client credentials or a service principal, a parent reference in the criteria lists that item's children.
        String parentreference_driveid = CriteriaValues.findValue(query.getCriteria().getExpression(), "parentreference_driveid");
        String parentreference_id = CriteriaValues.findValue(query.getCriteria().getExpression(), "parentReference_id");
        if(((TextUtil.equalsIgnoreCase(properties.get("OAuthGrantType"), "CLIENT"))
                || TextUtil.equalsIgnoreCase(properties.get("AuthScheme"), "AzureServicePrincipal"))
                && !TextUtil.isNullOrEmpty(parentreference_driveid)
                && !TextUtil.isNullOrEmpty(parentreference_id))
        {
            // This runs after buildItemUrl and buildUserUrl, so a parent reference overrides any
            // URL they set.
            requestUrl = OneDriveConfig.baseUrl + "drives/" + parentreference_driveid + "/items/" + parentreference_id + "/children";
            firstPageUrl = requestUrl;
        }

        queryBuilder.setEnabled(false);

        // Every page works on the depth map saved in the context by earlier pages, when there is one.
        if (ContextState.get(ContextState.of(context), "depthById") != null) {
            // Sharing the stored map keeps depths recorded by earlier pages visible to recordDepth
            // and enqueueChildren here.
            depthById = (HashMap<String,Integer>) ContextState.get(ContextState.of(context), "depthById");
        }

        /* When the next-page link points into a drive, take the item id from it and restore
         * the depth recorded for that item.*/
        if(!TextUtil.isNullOrEmpty(context.getString("rows@next")) && TextUtil.split(context.getString("rows@next"), OneDriveConfig.baseUrl + "drives/").length > 1) {
            // For a link such as baseUrl + drives/D/items/X/children, the part after drives/
            // splits on slashes into D, items, X, children, so index 2 yields X.
            String itemId = TextUtil.split(TextUtil.split(context.getString("rows@next"), OneDriveConfig.baseUrl + "drives/")[1],"/")[2];
            if (depthById != null && depthById.size() > 0 && depthById.containsKey(itemId)) {
                // A link without skiptoken is the first page of a children listing queued by
                // enqueueChildren, so its entry is consumed; a skiptoken link continues a listing
                // whose depth recordDepth saved, and its later pages may still need the entry.
                if (!TextUtil.contains(context.getString("rows@next"), "skiptoken", true)) {
                    currentDepth = depthById.remove(itemId);
                } else {
                    currentDepth = depthById.get(itemId);
                }

            }
        }
        try {
            super.execute(pContext);
        }catch(QueryException e) {
            String error = TextUtil.getMessage(e);
            // Not-found and malformed-id messages are rethrown as NoDataException rather than as
            // the original error.
            if(TextUtil.contains(error,"Resource could not be discovered.",true)
             || TextUtil.contains(error,"not find resource for the request",true)
             || TextUtil.contains(error,"ObjectHandle is Invalid",true)
             || TextUtil.contains(error,"Item does not exist",true)
             || TextUtil.contains(error,"[itemNotFound] The resource could not be found.",true)
             || TextUtil.contains(error,"HTTP protocol error. 404", true)
             || TextUtil.contains(error,"User's mysite not found", true)
             || TextUtil.contains(error,"[ResourceNotFound] User not found.", true)
             || TextUtil.contains(error, "The provided drive id appears to be malformed, or does not represent a valid drive.", true)
             || TextUtil.contains(error, "Unable to retrieve user's mysite URL.", true)) {
                throw new NoDataException(error);
            }else if(TextUtil.contains(error, "Tenant does not have a SPO license.", true) && TextUtil.isNullOrEmpty(((DriveQueryBuilder)queryBuilder).getValue(tableName))){
                if(TextUtil.equalsIgnoreCase(tableName, "drives")){
                    throw new QueryException("500","owner_user_id is required to retrieve data when OAuthGrantType=CLIENT");
                }
                else{
                    throw new QueryException("500","createdby_user_id is required to retrieve data when OAuthGrantType=CLIENT");
                }
            }else{
                // rethrow other errors
                throw e;
            }
        }
    }

    /**
     * With an item id, the me/ segment is swapped for users/<owner>/, e.g. baseUrl +
     * me/drive/items/42 becomes baseUrl + users/u1/drive/items/42; a URL built on drives/ has no
     * me/ and stays unchanged. Without an id, a list URL for the owner is chosen by type.
     */
    private void buildUserUrl(String id, String ownerId) {
        if(!TextUtil.isNullOrEmpty(id)){
            requestUrl = TextUtil.replace(requestUrl, OneDriveConfig.baseUrl + "me/", OneDriveConfig.baseUrl + "users/" + ownerId + "/");
        }
        else if(resourceType == ResourceType.DRIVES){
            requestUrl = OneDriveConfig.baseUrl + "users/" + ownerId + "/drives";
        }
         else if(resourceType == ResourceType.PERMISSIONS){
            requestUrl = OneDriveConfig.baseUrl + "users/" + ownerId + "/drive/root/permissions";
        }
        else{
            requestUrl = OneDriveConfig.baseUrl + "users/" + ownerId + "/drive/root/children";
        }
        firstPageUrl = requestUrl;
    }

    /**
     * Builds the URL of a single item and marks the query as a singleton.
     */
    private void buildItemUrl(String id) throws QueryException {
        isSingleton = true;
        // The item URL is built only when none exists yet; within it a configured drive id
        // replaces me/drive, while drives, file versions and users get their own forms.
        if(TextUtil.isNullOrEmpty(requestUrl)) {
            requestUrl = OneDriveConfig.baseUrl + (TextUtil.equalsIgnoreCase("drives", tableName) ? "drives/" : "me/drive/items/") + id;

            if(!TextUtil.isNullOrEmpty(driveInfo.getDriveId()) && !TextUtil.equalsIgnoreCase("drives", tableName)) {
                requestUrl = OneDriveConfig.baseUrl + "drives/" + driveInfo.getDriveId() + "/items/" + id;
            }
            // in case of file versions set additional api param
            if (TextUtil.equalsIgnoreCase(tableName, "FileVersions")) {
                options.set("setcustompaths", "/json/value");
                requestUrl += "/versions";
            } else if (TextUtil.equalsIgnoreCase(tableName, "Users")){
                // set endpoint to "users/userid"
                options.set("setcustompaths", "/json");
                requestUrl = OneDriveConfig.baseUrl + "users/" + id;
            }
        }
        // Singleton is the default response kind; permissions switch to EntitySet below.
        responseKind = "Singleton";

        // Permissions always rebuild the URL, ignoring one set earlier, and add no $select.
        if(resourceType == ResourceType.PERMISSIONS) {
            if(TextUtil.isNullOrEmpty(driveInfo.getDriveId())) {
                requestUrl = OneDriveConfig.baseUrl + "me/drive/items/" + id + "/permissions";
            } else {
                requestUrl = OneDriveConfig.baseUrl + "drives/" + driveInfo.getDriveId() + "/items/" + id + "/permissions";
            }
            responseKind = "EntitySet";
            fetchMode = "direct";
        }
        else {
            String selectFields = ((DriveQueryBuilder)queryBuilder).buildSelect(query.getCriteria());
            // A select list from the criteria is appended as the first query parameter, e.g.
            // .../versions?$select=id,size for file versions.
            requestUrl += (TextUtil.isNullOrEmpty(selectFields)? "" : "?$select=" + selectFields);
        }

        firstPageUrl = requestUrl;
    }

    /**
     * Handles incoming objects and adds the parsed values to the result set
     *
     * @param root
     * @throws QueryException
     */
    @Override
    public void transformRow(DataRow root) throws QueryException {
        //set ownerUser for all rows since this is a filter
        if(!TextUtil.isNullOrEmpty(ownerColumn) && TextUtil.isNullOrEmpty(root.get(ownerColumn))){
            root.set(ownerColumn, ownerId);
        }
        // A non-empty folder_childCount marks a folder: folders tables emit it, files tables emit
        // it tagged Folder only with IncludeFoldersWithFiles, and all three types queue its
        // children; rows without it are emitted as File only for files.
        if (resourceType == ResourceType.FILES ||
                resourceType == ResourceType.SHAREDRESOURCES ||
                resourceType== ResourceType.FOLDERS) {
            if (!TextUtil.isNullOrEmpty(root.get("folder_childCount"))) {
                if(resourceType ==ResourceType.FOLDERS) {
                    super.transformRow(root);
                } else if (includeFoldersWithFiles && resourceType == ResourceType.FILES) {
                    root.set("ResourceType", "Folder");
                    super.transformRow(root);
                }
                enqueueChildren(root);
            } else if (resourceType == ResourceType.FILES){
                root.set("ResourceType", "File");
                super.transformRow(root);
            }

            // Shared resources emit only rows carrying a sharing scope, folder or not.
            if(resourceType == ResourceType.SHAREDRESOURCES && !TextUtil.isNullOrEmpty(root.get("shared_scope"))) {
                super.transformRow(root);
            }
            // Every row of these three types is checked for a next-page link, so its depth is
            // recorded whether or not the row was emitted.
            recordDepth(root);
        }else if(resourceType == ResourceType.DRIVES){
            // Drive responses are split into one row per drive instead of being passed to the base
            // transform.
            expandDrives(root);
        }
        else {
            // Permissions, file versions, users and unknown tables go straight to the base
            // transform.
            super.transformRow(root);
        }
    }

    /**
     * Records the current depth of the parent item when another page follows.
     *
     * @param root
     *
     * @throws QueryException
     */
    private void recordDepth(DataRow root) throws QueryException {
        // When a row carries a next-page link, the depth of the current listing is saved under its
        // parent id and pushed back into the context, so the page fetched from that link resumes
        // at the same depth.
        if (!TextUtil.isNullOrEmpty(root.get("meta:nextpage"))) {
            depthById.put(root.get("parentReference_id"), currentDepth);
            ContextState.put(ContextState.of(context), "depthById", depthById);
        }
    }

    /**
     * Queues the children of a folder while the retrieval depth allows it.
     *
     * @param root
     *
     * @throws QueryException
     */
    private void enqueueChildren(DataRow root) throws QueryException {
        // With maxDepth 5, the first listing at depth 0 queues depth 1, and so on up to depth 4
        // queuing depth 5; pages at depth 5 queue nothing. -1 allows any depth, and a singleton
        // never recurses.
        if ((currentDepth < maxDepth || maxDepth == -1) && !isSingleton) {
            String selectFields = queryBuilder.getSelect();
            String id = root.get("id");

            if (TextUtil.equalsIgnoreCase(tableName, "Folders")) {
                // The folders table filters children to folders only; because that adds ?$filter,
                // the select list must follow with & rather than ?.
                requestUrl = OneDriveConfig.baseUrl + "drives/" + root.get("parentReference_driveId") + "/items/" + id + "/children?$filter=folder%20ne%20null" +
                        (!TextUtil.isNullOrEmpty(selectFields) ? "&$select=" + selectFields : "");
            } else {
                requestUrl = OneDriveConfig.baseUrl + "drives/" + root.get("parentReference_driveId") + "/items/" + id + "/children" + (!TextUtil.isNullOrEmpty(selectFields) ? "?$select=" + selectFields : "");
            }

            // The depth is stored and saved to the context before the page is queued, so the
            // initialize that handles that page finds it by item id.
            depthById.put(id, currentDepth + 1);
            ContextState.put(ContextState.of(context), "depthById", depthById);
            ((PageProvider) context.get("pageprovider")).addPage(requestUrl);
        }
    }

    /**
     * Adds one row per drive in the response.
     *
     * @param recordstart
     *
     * @throws QueryException
     */
    private void expandDrives(DataRow recordstart) throws QueryException {
        // Rows come from flattened fields: a list response uses prefixes value_0_, value_1_ and so
        // on until a prefix has no drivetype, e.g. two drives give two rows and value_2_ ends the
        // loop; a singleton uses unprefixed fields and adds one row.
        int i = 0;
        boolean usingsingleton =  TextUtil.equalsIgnoreCase(responseKind,"singleton");
        String prefix = usingsingleton? "" : "value_" + i + "_";
        DataRow currentRow = context.newRow();
        while(recordstart.get(prefix+"drivetype") != null)
        {
            currentRow.set("quota_deleted",   recordstart.get(prefix+"quota_deleted"));
            currentRow.set("Id",        recordstart.get(prefix+"id"));
            currentRow.set("Name",          recordstart.get(prefix+"name"));
            currentRow.set("Description",           recordstart.get(prefix+"description"));
            currentRow.set("drivetype",          recordstart.get(prefix+"drivetype"));
            currentRow.set("quota_remaining",           recordstart.get(prefix+"quota_remaining"));
            currentRow.set("quota_state",          recordstart.get(prefix+"quota_state"));
            currentRow.set("quota_total",           recordstart.get(prefix+"quota_total"));
            currentRow.set("owner_user_id",          recordstart.get(prefix+"owner_user_id"));
            currentRow.set("quota_used",           recordstart.get(prefix+"quota_used"));
            currentRow.set("owner_user_displayname",          recordstart.get(prefix+"owner_user_displayname"));
            currentRow.set("owner_application_displayName",          recordstart.get(prefix+"owner_application_displayName"));
            currentRow.set("owner_application_id",          recordstart.get(prefix+"owner_application_id"));
            currentRow.set("Linkeditems",          recordstart.get(prefix+"linkeditems"));
            currentRow.set("Linkedlist",          recordstart.get(prefix+"linkedlist"));
            currentRow.set("linkedroot",          recordstart.get(prefix+"linkedroot"));
            context.addRow() ;
            i ++;
            if(usingsingleton)
            {
                // exit after adding the singleton row
                break;
            }
            prefix = "value_" + i + "_";
        }
    }

    /**
     * Identify the resource type
     *
     * @param table
     *
     * @return
     */
    private ResourceType resolveType(String table) {
        // Matching ignores case; users is not matched and maps to UNKNOWN, so Users rows reach the
        // final else branch of transformRow.
        if (TextUtil.equalsIgnoreCase(table, "files")) {
            return ResourceType.FILES;
        }

        if (TextUtil.equalsIgnoreCase(table, "sharedresources")) {
            return ResourceType.SHAREDRESOURCES;
        }

        if (TextUtil.equalsIgnoreCase(table, "folders")) {
            return ResourceType.FOLDERS;
        }

        if (TextUtil.equalsIgnoreCase(table, "permissions")) {
            return ResourceType.PERMISSIONS;
        }

        if (TextUtil.equalsIgnoreCase(table, "drives")) {
            return ResourceType.DRIVES;
        }

        if (TextUtil.equalsIgnoreCase(table, "fileversions")) {
            return ResourceType.FILEVERSIONS;
        }

        return ResourceType.UNKNOWN;
    }

    /**
     * The types of supported resources
     */
    enum ResourceType {
        FILES,
        SHAREDRESOURCES,
        FOLDERS,
        PERMISSIONS,
        DRIVES,
        USERS,
        FILEVERSIONS,
        UNKNOWN
    }

}
