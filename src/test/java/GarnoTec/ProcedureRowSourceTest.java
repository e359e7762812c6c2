/*
 * Tests the procedure catalog exposed as the table mysql.proc. It covers listing and filtering the
 * driver's scripts through JDBC, building a row for a procedure whose parameters fail to load,
 * script lookup in ScriptCatalog under a Turkish default locale, and the path names NameStack
 * gives to empty elements.
 */
package GarnoTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ProcedureRowSourceTest {

    private static List<String> procedures(String where) throws Exception {
        List<String> rows = new ArrayList<String>();
        // The bare URL carries no settings, and the procedure list can still be read with it.
        try (Connection connection = DriverManager.getConnection("jdbc:onedrive:");
             ResultSet result = connection.createStatement().executeQuery("SELECT * FROM mysql.proc" + where)) {
            while (result.next()) {
                // Each row reads as db.name(param_list), so one text check covers the schema, the
                // name and the parameters together.
                rows.add(result.getString("db") + "." + result.getString("name") + "(" + result.getString("param_list") + ")");
            }
        }
        return rows;
    }

    @Test
    void listsTheVisibleScriptsAsProcedures() throws Exception {
        List<String> rows = procedures("");
        // Exactly 15 scripts are listed, starting with CopyResource and ending with UploadFile,
        // and none of them has SYS_ in its name.
        assertEquals(15, rows.size(), rows.toString());
        assertTrue(rows.get(0).startsWith("OneDrive.CopyResource(IN ParentID varchar(255), IN NewName varchar(255), "), rows.get(0));
        assertTrue(rows.get(14).startsWith("OneDrive.UploadFile(IN ParentId varchar(255)"), rows.get(14));
        assertFalse(rows.toString().contains("SYS_"), rows.toString());
    }

    @Test
    void filtersByColumn() throws Exception {
        assertEquals(List.of("OneDrive.CreateFolder(IN FolderName varchar(255), IN RenameIfExists varchar(255), "
                + "IN ParentId varchar(255), IN DriveId varchar(255))"), procedures(" WHERE name = 'CreateFolder'"));
        assertEquals(List.of(), procedures(" WHERE name = 'Nope'"));
        try (Connection connection = DriverManager.getConnection("jdbc:onedrive:");
             ResultSet result = connection.createStatement().executeQuery("SELECT NAME, param_list FROM mysql.proc WHERE name = 'CreateFolder'")) {
            // Only the two selected columns come back. The label keeps the case written in the
            // SELECT list (NAME), while the lowercase name in the WHERE clause still finds the
            // column.
            assertEquals(2, result.getMetaData().getColumnCount());
            assertEquals("NAME", result.getMetaData().getColumnLabel(1));
            assertTrue(result.next());
            assertEquals("CreateFolder", result.getString(1));
            assertTrue(result.getString(2).startsWith("IN FolderName varchar(255)"));
        }
    }

    @Test
    void listsAProcedureWhoseParametersCannotBeRead() throws Exception {
        SchemaMetadata metadata = new SchemaMetadata() {
            public ProcedureInfo[] getProcedures(String catalog, String pattern) {
                return new ProcedureInfo[] {new ProcedureInfo("Broken", "No parameters")};
            }

            public ProcedureParameter[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
                // Every parameter lookup throws. The row is still built, with an empty param_list
                // and the comment taken from the ProcedureInfo.
                throw new CatalogException();
            }
        };
        DataSourceInfo source = new DataSourceInfo(new SchemaInfo[] {new SchemaInfo("S", metadata)});
        List<DataRow> rows = new ProcedureRowSource(source, new ColumnFilter[0]).fetchProcedures().getRows();
        assertEquals(1, rows.size());
        assertEquals("", rows.get(0).get("param_list"));
        assertEquals("No parameters", rows.get(0).get("comment"));
    }

    @Test
    void looksUpScriptsByFullNameIgnoringCase() throws Exception {
        ScriptCatalog catalog = ScriptCatalog.getOneDriveCatalog();
        // Scripts are found by their full file name with extension, so the bare name sys_tables
        // gives null.
        assertTrue(catalog.getScript("sys_tables.rsd").contains("title=\"sys_tables\""));
        assertTrue(catalog.hasScript("CreateFolder.rsb"));
        assertNull(catalog.getScript("sys_tables"));
        assertTrue(ScriptCatalog.hasProvider("onedrive"));
        assertFalse(ScriptCatalog.hasProvider("Dropbox"));
        // An unknown provider gives a catalog with no script names rather than null.
        assertEquals(0, ScriptCatalog.getProvider("Dropbox").getScriptNames().length);
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, "ONEDRIVE".toLowerCase() gives a dotless ı. These checks pass
        // only if the case-insensitive lookup does not depend on the default locale.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            assertTrue(ScriptCatalog.hasProvider("ONEDRIVE"));
            assertTrue(ScriptCatalog.getOneDriveCatalog().hasScript("DownloadFile.rsb"));
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails,
            // which keeps other tests unaffected.
            Locale.setDefault(locale);
        }
    }

    @Test
    void namesEmptyElementsByTheirCount() {
        NameStack stack = new NameStack();
        stack.push("a");
        stack.push("");
        stack.pop();
        stack.push("");
        stack.push("b");
        // The second empty element under a is named [2] even though the first one was popped. The
        // count of empty names at that level survives the pop.
        assertEquals("/a/[2]/b", stack.getPath());
    }
}
