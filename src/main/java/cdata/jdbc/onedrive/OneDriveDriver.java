/*
 * Registers one instance with DriverManager when the class loads. It answers only URLs that start
 * with jdbc:onedrive:, in any letter case, and for each one builds a new OneDriveConnection from a
 * Settings object.
 */
package cdata.jdbc.onedrive;

import GarnoTec.Settings;
import GarnoTec.OneDriveConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for OneDrive. It takes URLs of the form jdbc:onedrive:Name=Value;Name=Value;...
 * whose settings are merged with the Properties given; the URL's win.
 */
public class OneDriveDriver implements Driver {

  static final String PREFIX = "jdbc:onedrive:";

  static {
    try {
      DriverManager.registerDriver(new OneDriveDriver());
    } catch (SQLException exc) {
      // A failed registration stops the class from loading, instead of leaving a driver that
      // DriverManager cannot find.
      throw new ExceptionInInitializerError(exc);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      // Returning null rather than throwing tells DriverManager to try its next driver.
      return null;
    }
    Settings properties = new Settings();
    if (info != null) {
      // The Properties go in first, so the URL pairs set afterwards replace any setting of the
      // same name.
      properties.setAll(info);
    }
    for (String pair : url.substring(PREFIX.length()).split(";")) {
      int equals = pair.indexOf('=');
      // Only the first '=' splits a piece, so a value may itself contain '='. A piece like "=x"
      // has no name and is refused, while empty pieces, such as those in "jdbc:onedrive:;;", are
      // skipped.
      if (equals > 0) {
        properties.set(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
      } else if (pair.trim().length() > 0) {
        throw new SQLException("Expected Name=Value in the connection URL: " + pair);
      }
    }
    return new OneDriveConnection(properties);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("java.util.logging is not used.");
  }
}
