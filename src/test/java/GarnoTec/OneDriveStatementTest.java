/*
 * End-to-end tests that open connections through DriverManager to a GraphStandIn server on a free
 * port, run SQL, and compare the rows as text. The server returns two entries a page, so any list
 * longer than two must be gathered across pages. Each test appends its own settings to the shared
 * URL. The tests check which tables, filters and lookups the driver answers, and which statements
 * it refuses with SQLException.
 */
package GarnoTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import graph.GraphStandIn;

/**
 * Queries through DriverManager against the Graph stand-in, two entries a page.
 */
class OneDriveStatementTest {

    private static GraphStandIn graph;
    private static String url;

    @BeforeAll
    static void startGraph() throws Exception {
        // Port 0 lets the system pick a free port. A page size of 2 is what makes the listing
        // tests below span several pages.
        graph = GraphStandIn.start(0, "stubs/graph-data.json", 2);
        // The trailing ';' lets query append its settings directly, so "DriveId=d2" yields
        // ...;BaseUrl=...;DriveId=d2, and an empty string adds nothing.
        url = "jdbc:onedrive:BaseUrl=http://127.0.0.1:" + graph.getPort() + "/v1.0/;";
    }

    @AfterAll
    static void stopGraph() {
        graph.stop();
    }

    /**
     * Each row as its values joined with "|".
     */
    private static List<String> query(String settings, String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        // The result set, statement and connection close in reverse order even when the query
        // throws, so no connection outlives a test.
        try (Connection connection = DriverManager.getConnection(url + settings);
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            int count = result.getMetaData().getColumnCount();
            while (result.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= count; i++) {
                    // Columns are 1-based. A null value shows as "null", because
                    // StringBuilder.append writes it that way.
                    row.append(i > 1 ? "|" : "").append(result.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void listsFilesOfNestedFoldersAcrossPages() throws Exception {
        assertEquals(List.of("i1|readme.txt", "i2|todo.txt", "i3|plan.docx", "i4|budget.xlsx", "i8|beach.jpg",
                "i9|city.jpg", "i5|tasks.md", "i6|old-plan.docx"),
            query("DirectoryRetrievalDepth=2", "SELECT Id, Name FROM Files"));
    }

    @Test
    void laterPagesOfAFolderKeepItsDepth() throws Exception {
        // fA pages at size 2; its second page holds folder fC, whose file i6 is two levels down.
        assertEquals(List.of("i1", "i2", "i3", "i4", "i8", "i9", "i5"),
            query("DirectoryRetrievalDepth=1", "SELECT Id FROM Files"));
        // With depth 0 only the root's own entries are listed. IncludeFoldersWithFiles adds the
        // folders fA and fB among them, in the order the server returns them.
        assertEquals(List.of("i1", "fA", "fB", "i2"),
            query("DirectoryRetrievalDepth=0;IncludeFoldersWithFiles=true", "SELECT Id FROM Files"));
    }

    @Test
    void answersEachTable() throws Exception {
        // Queries without a WHERE clause read every entry. With page size 2, that takes two pages
        // for Folders, Users and Permissions.
        assertEquals(List.of("fA|4", "fB|2", "fC|2", "fD|1"), query("", "SELECT id, folder_childCount FROM Folders"));
        assertEquals(List.of("i1|anonymous", "fB|users", "i4|users"), query("", "SELECT id, shared_scope FROM SharedResources"));
        assertEquals(List.of("d1|personal|u1|8770", "d3|personal|u1|100"), query("", "SELECT Id, DriveType, owner_user_id, quota_remaining FROM Drives"));
        // A filter on owner_user_id returns only that owner's drives, here the one business drive
        // of u2.
        assertEquals(List.of("d2|business"), query("", "SELECT Id, DriveType FROM Drives WHERE owner_user_id = 'u2'"));
        assertEquals(List.of("d1|OneDrive"), query("", "SELECT Id, Name FROM Drives WHERE Id = 'd1'"));
        assertEquals(List.of("u1", "u2", "u3"), query("", "SELECT id FROM Users"));
        assertEquals(List.of("Bob Stone"), query("", "SELECT displayName FROM Users WHERE Id = 'u2'"));
        assertEquals(List.of("p0", "p5", "p6"), query("", "SELECT id FROM Permissions"));
        // With an Id given, Permissions and FileVersions list the entries of that one item. The
        // unfiltered Permissions query above returns different rows.
        assertEquals(List.of("p1|read", "p2|write"), query("", "SELECT id, roles_0 FROM Permissions WHERE Id = 'i1'"));
        assertEquals(List.of("1.0|8", "2.0|10", "3.0|12"), query("", "SELECT id, size FROM FileVersions WHERE Id = 'i1'"));
        assertEquals(List.of("i4|budget.xlsx|u2"), query("", "SELECT id, name, createdBy_user_id FROM Files WHERE Id = 'i4'"));
    }

    @Test
    void itemLookupsWithAConfiguredDrive() throws Exception {
        // A configured DriveId does not change a drive looked up by its own Id. A file in drive d2
        // is found when its creator is also given.
        assertEquals(List.of("d1|OneDrive"), query("DriveId=d2", "SELECT Id, Name FROM Drives WHERE Id = 'd1'"));
        assertEquals(List.of("i10|report.pdf"),
            query("DriveId=d2", "SELECT id, name FROM Files WHERE Id = 'i10' AND createdby_user_id = 'u2'"));
    }

    @Test
    void projectsAndFiltersLocally() throws Exception {
        assertEquals(List.of("fC"), query("", "SELECT id FROM Folders WHERE name = 'Archive'"));
        assertEquals(List.of("i7"), query("", "SELECT Id FROM Files WHERE Name = 'summary-2023.pdf'"));
        List<String> all = query("", "SELECT * FROM Files WHERE Id = 'i1'");
        assertEquals(1, all.size());
        // SELECT * returns the file's values, and none of them contains the text meta:.
        assertTrue(all.get(0).contains("readme.txt") && !all.get(0).contains("meta:"), all.get(0));
    }

    @Test
    void missingResourcesGiveNoRows() throws Exception {
        // An unknown id or owner gives an empty result, not an error.
        assertEquals(List.of(), query("", "SELECT * FROM Files WHERE Id = 'nope'"));
        assertEquals(List.of(), query("", "SELECT Id FROM Drives WHERE owner_user_id = 'nobody'"));
    }

    @Test
    void appOnlyAuthNeedsTheOwner() throws Exception {
        SQLException error = assertThrows(SQLException.class,
            () -> query("OAuthGrantType=CLIENT", "SELECT * FROM Files WHERE Id = 'i10'"));
        // Under the CLIENT grant, a file lookup without the owner's id fails with exactly this
        // message. Adding createdby_user_id makes the same lookup succeed.
        assertEquals("Column createdby_user_id is required", error.getMessage());
        assertEquals(List.of("i10|report.pdf"),
            query("OAuthGrantType=CLIENT", "SELECT id, name FROM Files WHERE Id = 'i10' AND createdby_user_id = 'u2'"));
    }

    @Test
    void refusesWhatItCannotRun() throws Exception {
        // A DELETE, an ORDER BY, a '>' comparison and an unknown table each raise SQLException
        // instead of running.
        for (String sql : new String[] {"DELETE FROM Files", "SELECT id FROM Files ORDER BY id",
                "SELECT id FROM Files WHERE size > 3", "SELECT * FROM Bogus"}) {
            assertThrows(SQLException.class, () -> query("", sql), sql);
        }
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            // executeUpdate is refused too, on a connection with no extra settings.
            assertThrows(SQLException.class, () -> statement.executeUpdate("UPDATE Files SET name = 'x'"));
        }
    }
}
