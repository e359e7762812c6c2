import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Runs one SQL query through the OneDrive JDBC driver and prints the result: a tab-separated
 * header of the column labels, then one tab-separated line per row (null as NULL).
 *
 * java -cp target/onedrive-jdbc.jar example/QueryOneDrive.java "jdbc:onedrive:BaseUrl=...;" "SELECT * FROM Files"
 */
public class QueryOneDrive {

  public static void main(String[] args) throws Exception {
    try (Connection connection = DriverManager.getConnection(args[0]);
         Statement statement = connection.createStatement();
         ResultSet rows = statement.executeQuery(args[1])) {
      ResultSetMetaData metaData = rows.getMetaData();
      StringBuilder line = new StringBuilder();
      for (int i = 1; i <= metaData.getColumnCount(); i++) {
        line.append(i > 1 ? "\t" : "").append(metaData.getColumnLabel(i));
      }
      System.out.println(line);
      while (rows.next()) {
        line.setLength(0);
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
          String value = rows.getString(i);
          line.append(i > 1 ? "\t" : "").append(value == null ? "NULL" : value);
        }
        System.out.println(line);
      }
    }
  }
}
