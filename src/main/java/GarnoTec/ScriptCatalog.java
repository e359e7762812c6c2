/*
 * Holds a fixed, in-memory set of script definitions, each an XML document stored as a string,
 * grouped by provider and looked up by name. A static initializer fills a shared two-level
 * Hashtable once, when the class is loaded, with a single provider whose inner table holds both
 * table-style .RSD entries and operation-style .RSB entries. Callers get an instance through
 * getProvider or getOneDriveCatalog, which point it at that provider's shared inner table, then
 * query it with getScript, hasScript or getScriptNames. Provider and script names are upper-cased
 * with Locale.ROOT before every lookup, so matching ignores case but still needs the full script
 * name including its extension.
 */
package GarnoTec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * An instance holds no script text of its own, only a reference to one provider's table taken from
 * the static map. That makes it a read-only view whose contents are fixed by the static
 * initializer.
 */
public class ScriptCatalog
{
  // Built-in script definitions, keyed by upper-cased provider name and then by upper-cased script name.
  private static Hashtable<String, Hashtable<String, String>> providers = new Hashtable<String, Hashtable<String, String>>();
  /**
   * Runs once, when the class is initialized and before any static method can be used, so every
   * lookup sees a fully populated map. Nothing in the shown code adds to or removes from either
   * level of the map afterwards.
   */
  static
  {
    // The inner table maps an upper-cased script name, including its .RSD or .RSB extension, to
    // the complete XML text of that script.
    Hashtable<String, String> oneDriveCatalog = new Hashtable<String, String>();
    // The inner table is registered before it is filled. That works because the map stores a
    // reference to the same Hashtable object, so the puts that follow still land in the registered
    // catalog. The key is upper-cased here with Locale.ROOT so that it matches the upper-casing
    // done in getProvider and hasProvider.
    providers.put("OneDrive".toUpperCase(Locale.ROOT), oneDriveCatalog);

    // Declares no columns or inputs and only invokes a test-connection operation, so reading this
    // entry serves as a connectivity check. The string fragments have no line breaks between them,
    // so each stored script is one long line whose only whitespace is the padding inside the
    // literals.
    oneDriveCatalog.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that you can use to test a connection.\">" +
        "  </rsb:info>  " +
        "  <rsb:call op=\"onedriveadoTestConnection\"/>" +
        "  </rsb:script>");
    // The outer script holds only metadata. The nested script with method GET does the work: it
    // hands the whole _input set to the search operation and pushes each row it yields. The
    // wildcard input lets table-specific inputs pass through alongside the named ones, and Table
    // is the only input marked required.
    oneDriveCatalog.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified OData service. Normally you do not use this table directly. It is used when you access data.\">" +
        "    <attr name=\"Id\"              key=\"true\"       desc=\"Name of the item being passed in.\"  />" +
        "    <input name=\"*\"                               desc=\"Input varies depending on the table.\" />" +
        "    <input name=\"Table\"         required=\"true\"   desc=\"The name of the table.\"  />" +
        "    <input name=\"Filter\"                          desc=\"An optional custom filter that can be used instead of the one generated from the query.\"/>" +
        "    <input name=\"QueryOptions\"                    desc=\"\"/>" +
        "    <input name=\"InlineColumns\"                   desc=\"In-line columns to return. In-line columns are entities associated with the row.\"/>" +
        "    <input name=\"InlineData\"                      desc=\"The content of the in-line data. If this parameter is set, the product will parse this data instead of getting data from the source.\"/>" +
        "    <input name=\"DirectUrl\"                       desc=\"A direct URL to get data from. Overrides all other inputs other than InlineData and gets data from this URL.\"/>" +
        "  </rsb:info>" +
        "  <rsb:script method=\"GET\">" +
        "    <rsb:call op=\"onedriveadoExecuteSearch\" in=\"_input\">" +
        "      <rsb:push/>" +
        "    </rsb:call>" +
        "  </rsb:script>" +
        "  </rsb:script>");
    // Unlike the neighbouring entries, this one pushes the core index-listing operation straight
    // out, with no call element and no per-item push block. Its attrs declare the output columns,
    // two of them typed as boolean.
    oneDriveCatalog.put("SYS_INDEXES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\">" +
        "    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />" +
        "    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />" +
        "    <attr name=\"CatalogName\"                  desc=\"The name of the catalog.\" />" +
        "    <attr name=\"SchemaName\"                   desc=\"The name of the schema.\" />" +
        "    <attr name=\"TableName\"                    desc=\"The name of the table.\" />" +
        "    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>" +
        "    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />" +
        "    <attr name=\"Type\"                         desc=\"The type of the column.\" />" +
        "    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />" +
        "    " +
        "    <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />" +
        "  </rsb:info>" +
        "  <rsb:push op=\"coreListIndexes\" />" +
        "</rsb:script>");
    // Lists the columns of the table named by the TableName input. The single empty push inside
    // the call emits each item the operation produces, with the columns declared in the info
    // block.
    oneDriveCatalog.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"sys_tablecolumns\" description=\"This script lists the table columns.\">" +
        "  " +
        "    <attr name=\"ColumnName\"                            desc=\"The name of the column.\" />" +
        "    <attr name=\"IsKey\"            xs:type=\"boolean\"    desc=\"Whether or not the column is a key.\" />" +
        "    <attr name=\"SystemDataType\"                        desc=\"The data type of the column.\" />" +
        "    <attr name=\"IsReadOnly\"       xs:type=\"boolean\"    desc=\"Whether or not the column is read-only.\"  />" +
        "    <attr name=\"Description\"                           desc=\"The description of the column.\" />" +
        "    <input name=\"TableName\" desc=\"The name of the table to describe.\" />" +
        "  </rsb:info>" +
        "  <rsb:call op=\"onedriveadoListColumns\" >" +
        "    <rsb:push />" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Lists the available tables by calling the views-listing operation. The attr names are
    // declared exactly as written here, including the one that ends in '#'.
    oneDriveCatalog.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"sys_tables\" description=\"This lists the available tables.\">" +
        "    <attr name=\"Id\" />" +
        "    <attr name=\"SchemaName\"/>" +
        "    <attr name=\"CatalogName\"/>" +
        "    <attr name=\"TableType#\"/>" +
        "    <attr name=\"TableName\" desc=\"The name of the table.\"/>" +
        "\t  </rsb:info>  " +
        "  <rsb:call op=\"onedriveadoListViews\">" +
        "    <rsb:push/>" +
        "  </rsb:call>" +
        "  </rsb:script>");
    // Follows the pattern shared by most .RSB entries here: set operationName and constraintType,
    // call the shared execute-operation op with its output bound to 'out', then push that item.
    // Here constraintType is insert. Only ParentID is required, so the declarations leave
    // ResourcePath and ResourceId both optional.
    oneDriveCatalog.put("COPYRESOURCE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "\t<rsb:info title=\"CopyResource\" description=\"Copy a resource from one directory in your drive to another.\">" +
        "\t\t<input name=\"ParentID\" \t     required=\"true\"    desc=\"The ID of the folder you want to copy the resource to.\" />" +
        "\t\t<input name=\"NewName\" \t     required=\"false\"   desc=\"The new name of the copied resource. If not specified, the resource will be copied with the same name it already has and to the directory it currently is, no matter the value of ParentID.\"  />" +
        "\t\t<input name=\"ResourcePath\" \t required=\"false\"   desc=\"The location of the resource.\" />" +
        "\t\t<input name=\"ResourceId\" \t required=\"false\"   desc=\"Id of the resource.\"  />" +
        "    <input name=\"SourceDriveId\"  required=\"false\"   desc=\"The Id of the drive the resource is located in if this is different from the current user drive.\"  />" +
        "    <input name=\"DestinationDriveId\"  required=\"false\"   desc=\"The Id of the drive to copy the resource to, if this is different from the SourceDriveId.\"  />" +
        "\t\t\t\t<output name=\"Success\"                          desc=\"File copy results.\"/>" +
        "\t</rsb:info>" +
        "    <rsb:set attr=\"operationName\"    value=\"copyResource\"/>" +
        "  <rsb:set attr=\"constraintType\"   value=\"insert\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Uses the same execute-operation pattern with operationName createFolder and constraintType
    // insert. Its declared output is the Id of the new folder rather than a Success flag.
    oneDriveCatalog.put("CREATEFOLDER.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "    <rsb:info title=\"CreateFolder\" description=\"Create a new folder in your drive.\">" +
        "        <input name=\"FolderName\"       required=\"true\"    desc=\"Name of the folder to be created.\" />" +
        "        <input name=\"RenameIfExists\"   required=\"false\"   desc=\"Set this to 'true' when you want to rename the folder when another folder with the same name exists.\" />" +
        "        <input name=\"ParentId\"                            desc=\"Id of the folder where you want the new folder to be created.\"/>" +
        "        <input name=\"DriveId\" \t       required=\"false\"   desc=\"The Id of the drive the resource is located in if this is different from the currrent user drive.\"  />" +
        "\t\t        <output name=\"Id\"                                 desc=\"Id of the Foler created.\"/>" +
        "    </rsb:info>" +
        "    <rsb:set attr=\"operationName\"    value=\"createFolder\"/>" +
        "  <rsb:set attr=\"constraintType\"   value=\"insert\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Another insert through the shared operation. ChangeType, NotificationUrl and Resource are
    // required, and the declared result is the Id of the subscription that was created.
    oneDriveCatalog.put("CREATESUBSCRIPTION.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"CreateSubscription\" description=\"Subscribes a listener application to receive notifications when data changes.\">" +
        "    <input name=\"ChangeType\"         required=\"true\"  desc=\"Indicates the type of change in the subscribed resource that will raise a change notification. The supported values are: created, updated, deleted. Multiple values can be combined using a comma-separated list.\"/>" +
        "    <input name=\"NotificationUrl\"    required=\"true\"  desc=\"The URL of the endpoint that will receive the change notifications. This URL must make use of the HTTPS protocol.\"/>" +
        "    <input name=\"Resource\"           required=\"true\"  desc=\"Specifies the resource that will be monitored for changes. Do not include the base URL (https://graph.microsoft.com/v1.0/).\"/>" +
        "    <input name=\"ExpirationDateTime\" required=\"false\" desc=\"The date and time in UTC that the subscription will expire. Consult the Microsoft documentation for the maximum duration of each endpoint type https://docs.microsoft.com/en-us/graph/api/resources/subscription?view=graph-rest-1.0.\"/>" +
        "    <input name=\"ClientState\"        required=\"false\" desc=\"Specifies the value of the clientState property sent by the service in each change notification. The maximum length is 128 characters. The client can check that the change notification came from the service by comparing the value of the clientState property sent with the subscription with the value of the clientState property received with each change notification.\"/>" +
        "    <output name=\"Id\" desc=\"Id of the subscription created.\"/>" +
        "  </rsb:info>" +
        "  <rsb:set attr=\"operationName\" value=\"createSubscription\"/>" +
        "  <rsb:set attr=\"constraintType\" value=\"insert\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Sets constraintType to delete, the same value DeleteSubscription uses. Every input here is
    // optional, so nothing in the declaration forces a caller to supply either ResourcePath or
    // ResourceId.
    oneDriveCatalog.put("DELETERESOURCE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "    <rsb:info title=\"DeleteResource\" description=\"Delete a resource from your drive.\">" +
        "        <input name=\"ResourcePath\"   required=\"false\"   desc=\"The location of the resource.\" />" +
        "        <input name=\"ResourceId\"     required=\"false\"   desc=\"Id of the resource.\"  />" +
        "        <input name=\"DriveId\" \t     required=\"false\"   desc=\"The Id of the drive the resource is located in if this is different from the current user drive.\"  />" +
        "                <output name=\"Success\"                          desc=\"File delete results.\"/>" +
        "    </rsb:info>" +
        "    <rsb:set attr=\"operationName\"    value=\"deleteResource\"/>" +
        "  <rsb:set attr=\"constraintType\"   value=\"delete\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Takes only the subscription Id, which is required, and runs it through the shared operation
    // with constraintType delete.
    oneDriveCatalog.put("DELETESUBSCRIPTION.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"DeleteSubscription\" description=\"Subscribes a listener application to receive notifications when data changes.\">" +
        "    <input name=\"Id\"  required=\"true\" desc=\"Id of the subscription created.\"/>" +
        "    <output name=\"Success\" desc=\"Subscription delete results.\"/>" +
        "  </rsb:info>" +
        "  <rsb:set attr=\"operationName\" value=\"deleteSubscription\"/>" +
        "  <rsb:set attr=\"constraintType\" value=\"delete\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Here constraintType is set explicitly to an empty value, not left unset. The declared inputs
    // cover several ways to deliver the file: a LocalFile path, an output stream marked
    // streamoutput, or in-memory FileData in the chosen Encoding. Encoding allows NONE or BASE64
    // and defaults to BASE64.
    oneDriveCatalog.put("DOWNLOADFILE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "\t<rsb:info title=\"DownloadFile\" description=\"Download an existing file from your drive.\">" +
        "\t\t<input name=\"ResourcePath\" \t required=\"false\"   desc=\"The location of the resource.\" />" +
        "\t\t<input name=\"ResourceId\" \t required=\"false\"   desc=\"The Id of the resource to be downloaded.\"  />" +
        "        <input name=\"DriveId\" \t     required=\"false\"   desc=\"The Id of the drive the resource is located in if this is different from the currrent user drive.\"  />" +
        "\t\t<input name=\"LocalFile\" \t                    desc=\"The local file path including the file name for the location where the file will be saved on disk. Leave empty to keep the file in memory.\"/>" +
        "\t\t<input name=\"Encoding\"      \t\t\t\t\tdesc=\"If the LocalFile input is left empty, the data will be output to FileData in the specified encoding.\" values=\"NONE, BASE64\" default=\"BASE64\" />" +
        "\t\t<input name=\"Overwrite\" \t required=\"false\"   desc=\"What to do when downloaded file exists. Set true to overwrite.\"/>" +
        "\t\t<input name=\"FileStream\"     required=\"false\"   desc=\"An instance of an output stream where file data is written to. Only used if DownloadPath is not provided.\" streamoutput=\"true\"  />" +
        "        <input name=\"Version\"        required=\"false\"   desc=\"Mention the version of the file except for the latest.\"  />" +
        "        <input name=\"UserId\"         required=\"false\"   desc=\"The Id of the user who created the file. Mention only if version is given\"  />" +
        "\t\t<output name=\"FileData\"      \t\t\t\t\tdesc=\"If the LocalFile input is empty, file data will be output in the format specified by the Encoding input.\" />" +
        "\t\t<output name=\"Success\"                          desc=\"File download results.\"/>" +
        "\t</rsb:info>" +
        "    <rsb:set attr=\"operationName\"    value=\"downloadFile\"/>" +
        "  <rsb:set attr=\"constraintType\"   value=\"\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Sets operationName but no constraintType, and its wildcard output declares that any field of
    // the returned user object may appear. UserId is the only input and it is required.
    oneDriveCatalog.put("FETCHADDITIONALUSERFIELDS.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "    <rsb:info title=\"FetchAdditionalUserFields\" description=\"Fetch all T1, T2, and T3 fields for a specified user.\">" +
        "        <input name=\"UserId\"         required=\"true\"  desc=\"The unique identifier of the user.\"/>" +
        "        <output name=\"*\" desc=\"Results of the query: all the fields of the User object.\"/>" +
        "    </rsb:info>" +
        "    <rsb:set attr=\"operationName\" value=\"FetchAdditionalUserFields\"/>" +
        "    <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "        <rsb:push item=\"out\"/>" +
        "    </rsb:call>" +
        "</rsb:script>");
    // Calls a dedicated admin authorization-URL operation directly rather than the shared
    // execute-operation, so no operationName or constraintType is set. Scope carries a default
    // that applies when the caller passes none.
    oneDriveCatalog.put("GETADMINCONSENTURL.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "    <rsb:info title=\"GetAdminConsentURL\"       description=\"Gets the admin consent URL that must be opened separately by an admin of a given domain to grant access to your application. Only needed when using custom OAuth credentials.\">" +
        "          <input name=\"CallbackUrl\"              desc=\"The URL the user will be redirected to after authorizing your application. This value must match the Reply URL in the Azure AD app settings.\"/>" +
        "        <input name=\"State\"                    desc=\"The same value for state that you sent when you requested the authorization code.\" />" +
        "        <input name=\"Scope\"                    description=\"A space-separated list of scopes to request from the Admin.\"  default=\"https://graph.microsoft.com/files.readwrite.all\"  />" +
        "                <output name=\"URL\" desc=\"The authorization URL, entered into a Web browser to obtain the verifier token and authorize your app.\"/>" +
        "      </rsb:info>" +
        "    <rsb:call op=\"onedriveadoGetAdminOAuthAuthorizationURL\" >" +
        "        <rsb:push />" +
        "    </rsb:call>" +
        "</rsb:script>");
    // Fixes OAuthEndpointVersion at 2.0 before calling the token operation. AuthMode defaults to
    // APP and is limited to APP or WEB. Unlike the execute-operation entries, the call has no out
    // binding, so the plain push emits whatever the operation produces.
    oneDriveCatalog.put("GETOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "    <rsb:info title=\"GetOAuthAccessToken\"   description=\"Gets an authentication token from OneDrive.\">" +
        "            <input name=\"AuthMode\"      default=\"APP\"                                     description=\"The type of authentication mode to use. Select App for getting authentication tokens via a desktop app. Select Web for getting authentication tokens via a Web app.\" values=\"APP, WEB\" /> " +
        "        <input name=\"CallbackUrl\"                                                     description=\"The URL the user will be redirected to after authorizing your application. This value must match the Reply URL you have specified in the Azure AD app settings. \"/>" +
        "        <input name=\"Verifier\"                                                        description=\"The verifier returned from Azure AD after the user has authorized your app to have access to their data. This value will be returned as a parameter to the callback URL.\"/>" +
        "        <input name=\"Scope\"                                                           description=\"A space-separated list of scopes to request from the user when OAuthGrantType='CODE'. When OAuthGrantType='CLIENT', a scope of 'https://graph.microsoft.com/.default' is used. '/.default' picks up whatever permissions your app already has.\" default=\"offline_access https://graph.microsoft.com/files.readwrite.all\"  />" +
        "        <input name=\"State\"                                                           description=\"An arbitrary string of your choosing that is returned to your app; a successful roundtrip of this string helps ensure that your app initiated the request.\" />" +
        "        <input name=\"Prompt\"                                                          description=\"Defaults to 'select_account' which prompts the user to select account while authenticating. Set to 'None', for no prompt, 'login' to force user to enter their credentials or 'consent' to trigger the OAuth consent dialog after the user signs in, asking the user to grant permissions to the app.\" />" +
        "                <output name=\"OAuthAccessToken\"  description=\"The access token used for communication with OneDrive.\"/>" +
        "         <output name=\"ExpiresIn\"         description=\"The remaining lifetime on the access token. A -1 denotes that it will not expire.\"/>" +
        "        <output name=\"OAuthRefreshToken\" description=\"Refresh token to renew the access token.\"/>" +
        "        </rsb:info>" +
        "            <rsb:set attr=\"operationName\"           value=\"GetOAuthAccessToken\" />" +
        "    <rsb:set attr=\"OAuthEndpointVersion\"    value=\"2.0\" />" +
        "        " +
        "    <rsb:call op=\"onedriveadoGetOAuthAccessToken\">" +
        "        <rsb:push/>" +
        "    </rsb:call>" +
        "    </rsb:script>");
    // Builds the user authorization URL through its own dedicated operation. Its Scope default
    // includes offline_access ahead of the files scope.
    oneDriveCatalog.put("GETOAUTHAUTHORIZATIONURL.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "    <rsb:info title=\"GetOAuthAuthorizationURL\"                        description=\"Gets the authorization URL that must be opened separately by the user to grant access to your application. Only needed when developing Web apps. You will request the auth token from this URL.\">" +
        "          <input name=\"CallbackUrl\"                                     desc=\"The URL the user will be redirected to after authorizing your application. This value must match the Reply URL in the Azure AD app settings.\"/>" +
        "        <input name=\"State\"                                           desc=\"The same value for state that you sent when you requested the authorization code.\" />" +
        "        <input name=\"Scope\"                                           desc=\"A space-separated list of scopes to request from the user when OAuthGrantType='CODE'. When OAuthGrantType='CLIENT', a scope of 'https://graph.microsoft.com/.default' is used. '/.default' picks up whatever permissions your app already has.\"  default=\"offline_access https://graph.microsoft.com/files.readwrite.all\" />" +
        "        <input name=\"Prompt\"                                          description=\"Defaults to 'select_account' which prompts the user to select account while authenticating. Set to 'None', for no prompt, 'login' to force user to enter their credentials or 'consent' to trigger the OAuth consent dialog after the user signs in, asking the user to grant permissions to the app.\" />" +
        "                <output name=\"URL\"                                            desc=\"The authorization URL, entered into a Web browser to obtain the verifier token and authorize your app.\"/>" +
        "      </rsb:info>" +
        "    <rsb:call op=\"onedriveadoGetOAuthAuthorizationURL\" >" +
        "        <rsb:push />" +
        "    </rsb:call>" +
        "</rsb:script>");
    // Runs the shared operation with constraintType update. Both ExpirationDateTime and Id are
    // required, and the declared outputs repeat the subscription's fields.
    oneDriveCatalog.put("MODIFYSUBSCRIPTION.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"ModifySubscription\" description=\"Subscribes a listener application to receive notifications when data changes.\">" +
        "    <input name=\"ExpirationDateTime\" required=\"true\" desc=\"The date and time in UTC that the subscription will expire.\"/>" +
        "    <input name=\"Id\"                 required=\"true\" desc=\"Id of the subscription created.\"/>" +
        "    <output name=\"Id\"                 desc=\"Id of the subscription created.\"/>" +
        "    <output name=\"ChangeType\"         desc=\"Name of the folder to be created.\"/>" +
        "    <output name=\"NotificationUrl\"    desc=\"The Webhook endpoint which you want to be subscribed to.\"/>" +
        "    <output name=\"Resource\"           desc=\"The path of the resource for the subscription details.\"/>" +
        "    <output name=\"ExpirationDateTime\" desc=\"The date and time in UTC that the subscription will expire.\"/>" +
        "    <output name=\"ClientState\"        desc=\"Encoded string that contains the view and control states data of the Web page\"/>" +
        "  </rsb:info>" +
        "  <rsb:set attr=\"operationName\" value=\"modifySubscription\"/>" +
        "  <rsb:set attr=\"constraintType\" value=\"update\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // This is the only entry whose constraintType lists two values, update and upsert, joined by a
    // comma in one attribute. DestinationID is the one required input.
    oneDriveCatalog.put("MOVERESOURCE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "    <rsb:info title=\"MoveResource\" description=\"Move a resource from one directory in your drive to another.\">" +
        "        <input name=\"DestinationID\"          required=\"true\"    desc=\"The ID of the folder you want to move the resource to.\" />" +
        "        <input name=\"ResourcePath\"           required=\"false\"   desc=\"The location of the resource.\" />" +
        "        <input name=\"ResourceId\"             required=\"false\"   desc=\"Id of the resource.\"  />" +
        "        <input name=\"DriveId\" \t             required=\"false\"   desc=\"The Id of the drive the resource is located in if this is different from the current user drive.\"  />" +
        "\t\t        <output name=\"Success\"                                  desc=\"File moving results.\"/>" +
        "    </rsb:info>" +
        "    <rsb:set attr=\"operationName\"    value=\"moveResource\"/>" +
        "  <rsb:set attr=\"constraintType\"   value=\"update,upsert\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Reuses the same token operation as GetOAuthAccessToken. What makes it a refresh is the
    // attributes set first: _input.GrantType is REFRESH, authMode is WEB and the endpoint version
    // is 2.0. These sets have to come before the call so the operation sees them.
    oneDriveCatalog.put("REFRESHOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes the OAuth access token used for authentication with various Office 365 services.\">" +
        "    <input name=\"OAuthRefreshToken\"   required=\"true\"   desc=\"The refresh token returned from the original authorization code exchange.\"  />" +
        "    <output name=\"OAuthAccessToken\"                     desc='The authentication token returned from Azure AD. This can be used in subsequent calls to other operations for this particular service.'/>" +
        "    <output name=\"OAuthRefreshToken\"                    desc='A token that may be used to obtain a new access token.'/>" +
        "    <output name=\"ExpiresIn\"                            desc='The remaining lifetime on the access token.'/>" +
        "  </rsb:info>" +
        "  <rsb:set attr=\"_input.GrantType\"        value=\"REFRESH\" />" +
        "  <rsb:set attr=\"authMode\"                value=\"WEB\" />" +
        "  <rsb:set attr=\"OAuthEndpointVersion\"    value=\"2.0\" />" +
        "  " +
        "  <rsb:call op=\"onedriveadoGetOAuthAccessToken\">" +
        "    <rsb:push />" +
        "  </rsb:call>" +
        "  </rsb:script>");
    // Sets operationName but no constraintType, unlike the other write operations in this catalog.
    // ResourceId and Name are both required.
    oneDriveCatalog.put("RENAMERESOURCE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "    <rsb:info title=\"RenameResource\" description=\"Rename files from your drive.\">" +
        "        <input name=\"ResourceId\"     required=\"true\"     desc=\"Id of the resource.\"  />" +
        "        <input name=\"Name\" \t         required=\"true\"     desc=\"The new name of the resource.\"  />" +
        "        <input name=\"DriveId\" \t     required=\"false\"    desc=\"The Id of the drive the resource is located in, if this is different from the current user drive.\"  />" +
        "                <output name=\"Success\"                           desc=\"File rename results.\"/>" +
        "    </rsb:info>" +
        "    <rsb:set attr=\"operationName\"    value=\"renameResource\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Runs an insert through the shared operation. File content may come from Content, LocalFile
    // or ContentStream, which is marked streaminput. All three are optional in the declaration,
    // while ParentId and FileName are required.
    oneDriveCatalog.put("UPLOADFILE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "    <rsb:info title=\"UploadFile\" description=\"Upload a new file or update content to an existing file.\">" +
        "        <input name=\"ParentId\"        required=\"true\"    desc=\"At what parent to upload the file.\" />" +
        "        <input name=\"DriveId\" \t      required=\"false\"   desc=\"The Id of the drive to upload the file to if this is different from the currrent user drive.\"  />" +
        "        <input name=\"FileName\"        required=\"true\"    desc=\"Name of the file you'll upload content to.\" />" +
        "        <input name=\"Content\"         required=\"false\"   desc=\"File content to be uploaded.\" />" +
        "        <input name=\"LocalFile\"                          desc=\"Local file containing the content to be uploaded.\"/>" +
        "        <input name=\"ContentStream\"     required=\"false\"   desc=\"File content to be uploaded.\" streaminput=\"true\"/>" +
        "        <output name=\"Success\"                           desc=\"File upload results.\"/>" +
        "    </rsb:info>" +
        "    <rsb:set attr=\"operationName\"    value=\"uploadFile\"/>" +
        "  <rsb:set attr=\"constraintType\"   value=\"insert\"/>" +
        "  <rsb:call op=\"onedriveadoExecuteOperation\" out=\"out\">" +
        "    <rsb:push item=\"out\"/>" +
        "  </rsb:call>" +
        "</rsb:script>");
    // Marked hidden via other:ishidden and pushes the core license-install operation. It differs
    // from SYS_INSTALLTRIALLICENSE, which pushes the same operation, only in the inputs it
    // declares.
    oneDriveCatalog.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">" +
        "    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>" +
        "    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
        "  </rsb:info>" +
        "  <rsb:push op=\"coreInstallLicense\"/>" +
        "</rsb:script>");
    // Hidden entry that pushes the core cache-clearing operation. CacheType is limited to the
    // listed values, and Name narrows the clear to one table or procedure.
    oneDriveCatalog.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">" +
        "    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />" +
        "    <input name=\"Name\" desc=\"The table or procedure name.\"/>" +
        "  </rsb:info>" +
        "  <rsb:push op=\"coreClearMetadataCache\"/>" +
        "</rsb:script>");
    // Hidden entry that pushes the same core install operation as SYS_ACTIVATELICENSE, but
    // declares Name and Email inputs where that entry declares ProductKey.
    oneDriveCatalog.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">" +
        "    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>" +
        "    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>" +
        "    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
        "  </rsb:info>" +
        "  <rsb:push op=\"coreInstallLicense\"/>" +
        "</rsb:script>");
    // Contains only an info block, with no call or push, so it declares metadata and produces
    // nothing by itself. Flagged internal, it declares one string column of size 255 tagged as an
    // api_call extension.
    oneDriveCatalog.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
        "  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">" +
        "    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />" +
        "  </rsb:info>" +
        "</rsb:script>");

  }

  /**
   * Private, so the static factories are the only way to get an instance and each one starts from
   * the field initializer below.
   */
  private ScriptCatalog()
  {
  }

  /**
   * Starts as an empty table so that an instance for an unknown provider answers every query as
   * empty instead of failing on null. getProvider replaces it with the shared inner table when the
   * provider exists, and from then on instances for the same provider share that one table.
   */
  private Hashtable<String, String> scripts = new Hashtable<String, String>();

  /**
   * Returns the XML text stored under the given script name, or null when the name is null, empty
   * or not found. The name must include its extension: "sys_tables.rsd" becomes "SYS_TABLES.RSD"
   * and matches, but "sys_tables" alone returns null.
   */
  public String getScript(String table)
  {
    // Stays null for every path that does not find a script, which is what hasScript relies on.
    String result = null;
    // Guards against null and empty names before upper-casing, so this method never throws on a
    // missing name and an empty name is treated as absent.
    if (table != null && table.length() > 0)
    {
      table = table.toUpperCase(Locale.ROOT);
      // The containsKey check is done before get. Hashtable rejects null keys, but the name here
      // is already known to be non-null.
      if (scripts.containsKey(table))
      {
        result = scripts.get(table);
      }
    }
    // Returns either the stored script text or null. Stored values are never null, because
    // Hashtable does not accept null values.
    return result;
  }

  /**
   * True exactly when getScript finds text, so the same null, empty and case-insensitive rules
   * apply.
   */
  public boolean hasScript(String table)
  {
    // Delegates to getScript rather than checking the table directly, so both methods share one
    // normalization path.
    return getScript(table) != null;
  }

  /**
   * Returns the stored keys in their upper-cased form, with extensions. The order follows
   * Hashtable's enumeration, not insertion or alphabetical order. For an unknown provider the
   * result is an empty array.
   */
  public String[] getScriptNames()
  {
    // Enumerates keys only, so the large script strings are never touched.
    Enumeration<String> enumeration = scripts.keys();
    // The array is sized from the current count, which matches the number of keys enumerated
    // because the shown code never changes the tables after the static initializer.
    String[] result = new String[scripts.size()];
    int i = 0;
    // Walks the enumeration until it is exhausted. The index i ends equal to the array length.
    while (enumeration.hasMoreElements())
    {
      // Post-increment stores into slot i and then advances, so the first key lands at index 0.
      result[i++] = enumeration.nextElement();
    }
    return result;
  }

  /**
   * Convenience factory for the one provider the static initializer registers.
   */
  public static ScriptCatalog getOneDriveCatalog() throws CatalogException
  {
    // Passes the mixed-case name. getProvider upper-cases it to "ONEDRIVE", which is the key
    // stored by the static initializer.
    return getProvider("OneDrive");
  }

  /**
   * Reports whether the given provider name, ignoring case, was registered. A null name throws
   * NullPointerException from toUpperCase, because nothing guards it.
   */
  public static boolean hasProvider(String catalog)
  {
    // Normalized the same way as the stored keys and as in getProvider, so the two methods agree
    // on which names exist.
    catalog = catalog.toUpperCase(Locale.ROOT);
    return providers.containsKey(catalog);
  }

  /**
   * Always returns a new instance and never null. A known provider gets its shared script table,
   * while an unknown one keeps the empty table, so a caller that needs to tell the two apart must
   * use hasProvider. A null name throws NullPointerException.
   */
  public static ScriptCatalog getProvider(String catalog) throws CatalogException
  {
    // Uses the same Locale.ROOT upper-casing as the key stored at registration, so "onedrive" and
    // "OneDrive" both resolve.
    catalog = catalog.toUpperCase(Locale.ROOT);
    // Created before the lookup so that the unknown-provider path can still return an empty,
    // usable catalog.
    ScriptCatalog result = new ScriptCatalog();
    // Checked before get, so scripts is replaced only when a table exists and keeps its empty
    // default otherwise.
    if (providers.containsKey(catalog))
    {
      // Assigns the shared inner table itself, so every instance for this provider reads the same
      // Hashtable the static initializer filled.
      result.scripts = providers.get(catalog);
    }
    // Returns the instance whichever branch ran: a shared table for a known provider, an empty one
    // for an unknown name.
    return result;
  }
}
